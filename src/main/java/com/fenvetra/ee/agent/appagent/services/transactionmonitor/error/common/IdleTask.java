/*
 * Each run writes the queue service's two warning flags back to true, resets the collector's
 * counters and clears the recorder's static HTTP error cache. Because those flags are written as
 * fields directly, ErrorQueueService must keep them visible to this package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Runs once a minute beside the error collector: re-arms the one-time queue warnings, resets the per-minute error
 * event counts and forgets the HTTP error records cached since the last run.
 */
final class IdleTask implements Task {

    private final ErrorQueueService queueService;
    private final ErrorCollector collector;

    IdleTask(ErrorQueueService queueService, ErrorCollector collector) {
        this.queueService = queueService;
        this.collector = collector;
    }

    @Override
    public void run() {
        queueService.warnOnQueueFull = true;
        queueService.warnOnReject = true;
        collector.resetCounters();
        ErrorRecorder.clearHttpErrorCache();
    }
}
