package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Logs the proxy's timers of the last interval: per timer the average time in microseconds and the count.
 */
class HealthReportTask implements Task {
    @Override
    public void run() {
        // Collects the current timers, diffs them against the previous collection, and logs the
        // report at info level.
        ProxyHealthMonitor.LOG.info(ProxyHealthMonitor.buildReport(
                ProxyHealthMonitor.diffSnapshot(ProxyHealthMonitor.collectSnapshot())));
    }
}
