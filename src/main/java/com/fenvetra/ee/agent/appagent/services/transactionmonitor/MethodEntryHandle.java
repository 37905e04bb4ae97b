/*
 * Collects calls through record and empties the totals on flush. Both methods are synchronized, so
 * records from several threads add up and a flush never sees a half-recorded call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;

/**
 * Accumulates the timings of one exit point inside a transaction and hands them to the exit point's metric set
 * when flushed. In single-count mode a transaction counts as one call however often it called the exit point.
 */
public class MethodEntryHandle {

    private final ExitPointMetricSet metricSet;
    private final boolean singleCount;
    private int count;
    private int errors;
    private long totalNanos;
    /**
     * Starts at Long.MAX_VALUE so that the first call's time becomes the minimum; flush restores
     * this starting value.
     */
    private long minNanos = Long.MAX_VALUE;
    private long maxNanos;

    public MethodEntryHandle(ExitPointMetricSet metricSet, boolean singleCount) {
        this.metricSet = metricSet;
        this.singleCount = singleCount;
    }

    public boolean isSingleCount() {
        return singleCount;
    }

    /** Adds one call of the given duration; a call that was not eligible for timing counts as an error. */
    public synchronized void record(long timeNS, boolean eligible) {
        count++;
        if (!eligible) {
            errors++;
        }
        totalNanos += timeNS;
        minNanos = Math.min(minNanos, timeNS);
        maxNanos = Math.max(maxNanos, timeNS);
    }

    public synchronized void flush() {
        // With no calls since the last flush nothing is reported, so the starting minimum is never
        // sent.
        if (count == 0) {
            return;
        }
        // Example: three calls in single-count mode report 1 call, but the summed time, errors,
        // minimum and maximum still cover all three.
        report(metricSet, singleCount ? 1 : count);
        count = 0;
        errors = 0;
        totalNanos = 0;
        minNanos = Long.MAX_VALUE;
        maxNanos = 0;
    }

    protected void report(ExitPointMetricSet target, int calls) {
        if (target != null) {
            target.recordCall(true, totalNanos, calls, errors, true, minNanos, maxNanos);
        }
    }
}
