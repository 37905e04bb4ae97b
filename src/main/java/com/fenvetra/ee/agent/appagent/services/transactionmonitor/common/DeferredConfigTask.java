/*
 * Defers a configurator reload to a task that can run after startup; run only delegates, so each
 * run performs one reload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.Task;

/** Applies the async-correlation rules again once the agent has started (they changed while it was starting). */
class DeferredConfigTask implements Task {

    private final TransactionMonitorConfigurator configurator;

    DeferredConfigTask(TransactionMonitorConfigurator configurator) {
        this.configurator = configurator;
    }

    public void run() {
        configurator.reload();
    }
}
