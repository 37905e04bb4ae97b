package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Records values into metrics from the background, off the application's threads.
 */
public interface MetricRecorder {

    /** Records the value into the metric, off the caller's thread. */
    void record(long startTimeInMillis, AggregatedMetric metric);
}
