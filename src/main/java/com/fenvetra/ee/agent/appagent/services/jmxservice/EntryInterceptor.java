/*
 * A scheduled Task that asks JmxService.skipReporting first and, when reporting goes on, calls
 * collectMetrics on its collector. Any failure is logged under the task name instead of escaping
 * run.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

/**
 * The JMX service's periodic collection: it has its collector read the JVM's figures, unless the agent is not to
 * report (not registered, reporting stopped or switched off).
 */
class EntryInterceptor implements Task {

    private final JmxService service;
    private final JmxConfigHandler collector;
    private final String taskName;
    private final Logger log;

    EntryInterceptor(JmxService service, JmxConfigHandler collector, String taskName, Logger log) {
        this.service = service;
        this.collector = collector;
        this.taskName = taskName;
        // With no logger given, the service's own logger is used, so run has a logger to warn
        // with.
        this.log = log != null ? log : JmxService.getLogger(service);
    }

    public void run() {
        if (JmxService.skipReporting(service)) {
            return;
        }
        try {
            collector.collectMetrics();
        } catch (Throwable t) {
            log.warn(taskName, t);
        }
    }
}
