/*
 * Metrics are either created up front with createMetric, or reported by name through the report
 * methods. createMetric fixes how values aggregate, how they roll up over time and across the
 * cluster, and how intervals with no value are treated. startReporting and stopReporting switch
 * the upload on and off. The aggregator and the collector behind the service are exposed as well.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricSpecException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLimitReachedException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * The node's metrics: registered with the controller, aggregated, and uploaded once a minute.
 */
public interface IConfigService {

    MetricAggregator getAggregator();

    MetricCollector getReporter();

    void startReporting();

    void stopReporting();

    /**
     * Registration can fail in three ways, each a checked exception the caller must handle: the
     * registration itself fails, the spec is invalid, or the metric limit has been reached.
     */
    AggregatedMetric createMetric(String name, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                        MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType)
            throws MetricRegistrationException, InvalidMetricSpecException, MetricLimitReachedException;

    /**
     * The three report methods pick the aggregation by their name, not by an argument;
     * recordMetric instead takes the aggregator and both rollup types explicitly.
     */
    void reportAverage(String metricName, long metricValue);

    void reportSum(String metricName, long metricValue);

    void reportObservation(String metricName, long metricValue);

    void recordMetric(String metricName, long metricValue, MetricAggregatorType aggregatorType,
                      MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType);
}
