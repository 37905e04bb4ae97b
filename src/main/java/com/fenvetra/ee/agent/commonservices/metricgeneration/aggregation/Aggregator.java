/*
 * Gives the snapshot of the last closed interval; MetricSink.publish receives one to read its
 * metrics' values.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSnapshot;

/**
 * What aggregates metrics over intervals: it gives the values of the interval that just closed.
 */
public interface Aggregator {

    MetricSnapshot getSnapshot();
}
