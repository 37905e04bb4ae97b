/*
 * Observer that ends a heap-monitor recovery when the services are enabled again. It interrupts
 * and releases the recovery thread, clears the disabled flag, and reschedules heap checking if
 * monitoring is on.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Observable;
import java.util.Observer;

/**
 * Told when the lifecycle manager enables or disables the services: when they are enabled again after the heap
 * monitor disabled the agent, the monitor's recovery is over.
 */
class AgentLifeCycleListener implements Observer {

    private final HeapMemoryMonitor monitor;

    AgentLifeCycleListener(HeapMemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void update(Observable source, Object enabled) {
        // Acts only on a TRUE notification while the monitor marks the agent disabled; disable
        // notifications and other values are ignored.
        if (Boolean.TRUE.equals(enabled) && HeapMemoryMonitor.isAgentDisabled(monitor)) {
            HeapRecoveryThread recovery = HeapMemoryMonitor.getRecoveryThread(monitor);
            if (recovery != null) {
                // The thread is interrupted and detached before the flag is cleared, so a fresh
                // heap check is never scheduled while the old recovery thread is still registered.
                recovery.interrupt();
                monitor.clearRecoveryThread(recovery);
            }
            HeapMemoryMonitor.setAgentDisabled(monitor, false);
            if (HeapMemoryMonitor.isMonitoringEnabled(monitor)) {
                monitor.scheduleHeapCheck(false);
            }
        }
    }
}
