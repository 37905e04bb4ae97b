/*
 * A task that flushes one reporter's statistics through a static call and contains any failure it
 * raises.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Sends the reporter's aggregated top summary statistics to the controller; failures are logged.
 */
class StatsReportTask implements Task {
    private final TransactionStatsReporter owner;

    StatsReportTask(TransactionStatsReporter owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            TransactionStatsReporter.flushStatsOf(owner);
        } catch (Throwable t) {
            TransactionStatsReporter.getLog().error("top summary statistics not sent", t);
        }
    }
}
