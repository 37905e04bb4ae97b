/*
 * Keys the agent's metrics by spec name. getMetric makes a metric on first use, within the agent's
 * limit; registerMetric adds one made elsewhere; lookup only finds; unregisterMetric drops one by
 * name. Because MetricSpec compares by name only, two specs with the same name share one metric.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;

/**
 * The agent's metrics by spec: the one place values are reported to.
 */
public interface MetricCollector {

    /**
     * @return the metric of that spec's name, made on first use
     * @throws InvalidMetricSpecException when the spec lacks its name or a type
     * @throws MetricLimitReachedException when the metric is new and the agent has as many as it may
     */
    AggregatedMetric getMetric(MetricSpec spec) throws InvalidMetricSpecException, MetricLimitReachedException;

    /**
     * Adds a metric made elsewhere, such as a derived one; it is published every interval with the value its
     * {@link AggregatedMetric#getCurrentValue()} gives, rolled up as its aggregator type says.
     */
    void registerMetric(String name, AggregatedMetric metric);

    void unregisterMetric(String name);

    /**
     * @return the metric already made or registered under that spec's name
     * @throws MetricLookupException when there is none
     */
    AggregatedMetric lookup(MetricSpec spec) throws MetricLookupException;
}
