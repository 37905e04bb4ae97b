/*
 * Takes a metric out of band, outside the regular interval close.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Takes a metric's value at once when a value is added with a flush.
 */
public interface AggregationSink {

    void flush(AggregatedMetric metric);
}
