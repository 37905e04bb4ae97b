/*
 * Collects a thread's metric values and their aggregates in two parallel arrays of 16, and add
 * tells the caller when the batch is full so it can pass both arrays on. clear then empties the
 * batch for reuse. The class does no locking, and threadId is the thread that constructed it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.util.ThreadUtils;

import java.util.Arrays;

/**
 * The values one thread records for BackgroundMetricRecorder, gathered into a batch that goes to a ring buffer at
 * once when it is full.
 */
class ThreadMetricAccumulator {

    private static final int BATCH_SIZE = 16;

    /**
     * Read at construction, so the accumulator must be created on the thread whose values it
     * gathers.
     */
    final long threadId = ThreadUtils.getThreadId(Thread.currentThread());
    final long[] values = new long[BATCH_SIZE];
    final AggregatedMetric[] aggregates = new AggregatedMetric[BATCH_SIZE];
    int count;

    /** Adds the value to the batch; true when the batch is full. */
    boolean add(long value, AggregatedMetric metric) {
        // Precondition: count is below 16, so clear must run after add returns true and before the
        // next add, or this write passes the array's end. Example: the sixteenth add stores at
        // index 15, count becomes 16 and true comes back.
        values[count] = value;
        aggregates[count] = metric;
        count++;
        return count == values.length;
    }

    void clear() {
        // Only the used slots are nulled, so the batch stops referencing those metrics; old values
        // stay but are overwritten before count reaches them again.
        Arrays.fill(aggregates, 0, count, null);
        count = 0;
    }
}
