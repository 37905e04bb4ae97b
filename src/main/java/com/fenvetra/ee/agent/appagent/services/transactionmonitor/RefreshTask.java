/*
 * Wraps one configurator so that forcing a refresh of its bindings can be handed off and run later
 * as a task.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.Task;

/** Re-registers a demarcation configurator's bindings after its include/exclude lists changed. */
class RefreshTask implements Task {

    /**
     * The same configurator is refreshed on every run of this task.
     */
    private final TransactionDataEntry configurator;

    RefreshTask(TransactionDataEntry configurator) {
        this.configurator = configurator;
    }

    public void run() {
        configurator.forceRefresh();
    }
}
