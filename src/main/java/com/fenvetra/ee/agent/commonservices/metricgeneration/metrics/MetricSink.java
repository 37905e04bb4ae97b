/*
 * Receives each closed interval's metrics. initialize gives the sink the interval length and its
 * limits on held-back intervals and retries; publish is then called once per interval and throws
 * MetricException when the values can't be delivered.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.Aggregator;
import java.util.List;

/**
 * Where the values of each closed interval go, such as the upload to the controller.
 */
public interface MetricSink {

    void initialize(MetricsData metricsData);

    /**
     * @param metrics the metrics that had values in the interval
     * @param aggregation gives their values
     */
    void publish(List<AggregatedMetric> metrics, Aggregator aggregation) throws MetricException;

    boolean isEnabled();
}
