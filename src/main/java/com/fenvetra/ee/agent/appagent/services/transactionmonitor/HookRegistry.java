/*
 * Gates the demarcator on three conditions checked on every read: hooks installed, a monitor set,
 * and that monitor enabled. All of this state is volatile, so a switch made on one thread is seen
 * by the next read on another.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * The hooks through which application code reaches the agent's API (com.appdynamics.apm.appagent.api.AgentDelegate):
 * the service's demarcator is handed out while the hooks are installed and monitoring is enabled, and not after a
 * hot disable removed them.
 */
public class HookRegistry {

    private volatile TransactionMonitor transactionMonitor;
    private volatile TransactionContext demarcator;
    /**
     * Starts true, so the demarcator is handed out even before installHooks is ever called.
     */
    private volatile boolean installed = true;

    public void setTransactionMonitor(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    public void setDemarcator(TransactionContext demarcator) {
        this.demarcator = demarcator;
    }

    public void installHooks() {
        installed = true;
    }

    public void removeHooks() {
        installed = false;
    }

    /** The demarcator application code may use now, or null. */
    public TransactionContext getDemarcator() {
        // The monitor is read once into a local variable, so the null check and the isEnabled call
        // use the same object even if it is replaced meanwhile.
        TransactionMonitor monitor = transactionMonitor;
        return installed && monitor != null && monitor.isEnabled() ? demarcator : null;
    }
}
