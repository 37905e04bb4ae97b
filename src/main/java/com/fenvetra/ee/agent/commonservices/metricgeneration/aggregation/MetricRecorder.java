package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Records values into metrics from the background, off the application's threads.
 */
public interface MetricRecorder {

    /** Records into the metric the time elapsed since the start time. */
    void record(long startTimeInMillis, AggregatedMetric metric);
}
