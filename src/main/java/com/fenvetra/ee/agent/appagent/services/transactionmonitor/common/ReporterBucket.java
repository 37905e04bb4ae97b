/*
 * Holds parallel arrays of values and their target metrics, filled from the front up to size. The
 * offer method uses tryLock, so a recording thread never waits: it is refused while copyTo or
 * clear holds the lock, or while another thread is offering. The copyTo and clear methods take the
 * lock blocking, so they always see size and arrays that agree.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;

/**
 * A bucket of values and the metrics they go to, filled by the application's threads without waiting and emptied by
 * BackgroundTransactionDataReporter's flush task: a value that finds the bucket full or taken by another thread is
 * refused, and the reporter adds buckets by the share of values refused.
 */
class ReporterBucket {

    private final long[] values;
    private final AggregatedMetric[] metrics;
    /**
     * Volatile so size() gives a recent count without taking the lock; the count can change right
     * after it is read.
     */
    private volatile int size;
    private final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();

    ReporterBucket(int capacity) {
        values = new long[capacity];
        metrics = new AggregatedMetric[capacity];
    }

    /** Adds the value unless the bucket is full or another thread holds it; true when added. */
    boolean offer(long value, AggregatedMetric metric) {
        if (!lock.tryLock()) {
            return false;
        }
        try {
            // A full bucket refuses rather than growing; capacity is fixed at construction.
            if (size == values.length) {
                return false;
            }
            values[size] = value;
            metrics[size] = metric;
            size++;
            return true;
        } finally {
            lock.unlock();
        }
    }

    int size() {
        return size;
    }

    /** Moves the values into the arrays from their start, as many as they hold; the rest stay for the next time. */
    void copyTo(long[] toValues, AggregatedMetric[] toMetrics) {
        lock.lock();
        try {
            // Example: size 5 and target arrays of length 3 give count 3 and rest 2. Entries 3 and
            // 4 shift down to slots 0 and 1, metric slots 2 to 4 are nulled, and size becomes 2.
            int count = Math.min(size, Math.min(toValues.length, toMetrics.length));
            System.arraycopy(values, 0, toValues, 0, count);
            System.arraycopy(metrics, 0, toMetrics, 0, count);
            int rest = size - count;
            System.arraycopy(values, count, values, 0, rest);
            System.arraycopy(metrics, count, metrics, 0, rest);
            // Clears the metric slots left behind after the shift so the bucket holds no
            // references to metrics already handed out; values need no clearing since size bounds
            // what is read.
            java.util.Arrays.fill(metrics, rest, size, null);
            size = rest;
        } finally {
            lock.unlock();
        }
    }

    void clear() {
        lock.lock();
        try {
            // Nulls only the used metric slots, since slots past size are already null.
            java.util.Arrays.fill(metrics, 0, size, null);
            size = 0;
        } finally {
            lock.unlock();
        }
    }
}
