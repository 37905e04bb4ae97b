/*
 * Consumer that forwards each class name it receives to JdbcDynamicMonitor.recordUpdate; it is the
 * counterpart of ClassLoadHandler, which calls recordInsert instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import java.util.function.Consumer;

/** Hands the prepared statement classes that the prepared statement discovery binding sees to the monitor. */
class MethodLoadHandler implements Consumer<String> {

    private final JdbcDynamicMonitor monitor;

    MethodLoadHandler(JdbcDynamicMonitor monitor) {
        this.monitor = monitor;
    }

    public void accept(String className) {
        monitor.recordUpdate(className);
    }
}
