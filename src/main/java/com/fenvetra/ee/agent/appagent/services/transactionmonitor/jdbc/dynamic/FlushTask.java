/*
 * Runnable whose only action is calling stopMonitoring on the monitor it was given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/** Ends the monitor's discovery once its time is up: its discovery bindings are removed. */
class FlushTask implements Runnable {

    private final JdbcDynamicMonitor monitor;

    FlushTask(JdbcDynamicMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.stopMonitoring();
    }
}
