/*
 * Consumer that forwards each class name it receives to JdbcDynamicMonitor.recordInsert; it keeps
 * no state besides the monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import java.util.function.Consumer;

/** Hands the statement classes that the statement discovery binding sees to the monitor. */
class ClassLoadHandler implements Consumer<String> {

    private final JdbcDynamicMonitor monitor;

    ClassLoadHandler(JdbcDynamicMonitor monitor) {
        this.monitor = monitor;
    }

    public void accept(String className) {
        monitor.recordInsert(className);
    }
}
