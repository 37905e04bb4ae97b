package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Watches the exit calls of one resource and counts those that ended unexpectedly; from the first one on, an
 * {@link UnexpectedExitWarningTask} reports the count of each minute as an agent event and in the log.
 */
public class ActiveExitCallMonitor {

    private static final long WARNING_PERIOD_SECONDS = 60L;

    final Logger logger = Logger.getLogger(ActiveExitCallMonitor.class.getName());
    final String resourceName;
    final CommonServices eventSender;
    private final AtomicInteger warningCount = new AtomicInteger();
    private volatile boolean warningScheduled;

    public ActiveExitCallMonitor(String resourceName, CommonServices eventSender) {
        this.resourceName = resourceName;
        this.eventSender = eventSender;
    }

    /** An exit call of the resource ended unexpectedly. */
    public void countUnexpectedExit() {
        warningCount.incrementAndGet();
        if (!warningScheduled) {
            synchronized (this) {
                if (!warningScheduled) {
                    warningScheduled = true;
                    AgentConfiguration.getScheduler().scheduleAtFixedRate(new UnexpectedExitWarningTask(this, this),
                            WARNING_PERIOD_SECONDS, WARNING_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
                }
            }
        }
    }

    static int getWarningCount(ActiveExitCallMonitor monitor) {
        return monitor.warningCount.get();
    }

    static void setWarningCount(ActiveExitCallMonitor monitor, int count) {
        monitor.warningCount.set(count);
    }
}
