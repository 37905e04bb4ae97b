/*
 * Pairs a long with the AggregatedMetric it is added to on flush. The reset method refills the
 * same object with a new value and metric while its thread stays fixed, so a cached entry can be
 * reused without allocating. Calling flush needs a non-null metric.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;

/**
 * A value queued for a metric by a background recorder, and the thread whose cache of entries takes the entry back
 * once it is flushed (null: the entry is not cached).
 */
class QueueEntry {

    private long value;
    private AggregatedMetric metric;
    private final Thread thread;

    QueueEntry(long value, AggregatedMetric metric, Thread thread) {
        this.value = value;
        this.metric = metric;
        this.thread = thread;
    }

    void reset(long value, AggregatedMetric metric) {
        this.value = value;
        this.metric = metric;
    }

    /** Adds the value to the metric. */
    void flush() {
        metric.addValue(value);
    }

    Thread getThread() {
        return thread;
    }
}
