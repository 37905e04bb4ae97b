/*
 * Keeps the resource name, the event sender and an atomic counter; the counter is read and
 * overwritten only through the two static package-level methods, which take the monitor as an
 * argument. The atomic type lets several threads change the count without losing updates.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The count of one resource's exit calls that ended unexpectedly, which an {@link UnexpectedExitWarningTask} reports
 * as an agent event and in the log, and resets.
 */
public class ActiveExitCallMonitor {

    final Logger logger = Logger.getLogger(ActiveExitCallMonitor.class.getName());
    final String resourceName;
    final CommonServices eventSender;
    private final AtomicInteger warningCount = new AtomicInteger();

    public ActiveExitCallMonitor(String resourceName, CommonServices eventSender) {
        this.resourceName = resourceName;
        this.eventSender = eventSender;
    }

    static int getWarningCount(ActiveExitCallMonitor monitor) {
        return monitor.warningCount.get();
    }

    /**
     * Overwrites rather than adds; passing zero resets the count after a report.
     */
    static void setWarningCount(ActiveExitCallMonitor monitor, int count) {
        monitor.warningCount.set(count);
    }
}
