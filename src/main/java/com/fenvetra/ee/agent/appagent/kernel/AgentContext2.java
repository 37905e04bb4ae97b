/*
 * Lets a service create a named metric with its aggregation and rollup rules, and reach the
 * collector that holds the node's metrics. AgentKernel implements it on top of the config
 * service's reporter.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * The node's metrics as services create and report them: each metric's values go to the controller in the
 * minute's upload.
 */
public interface AgentContext2 {

    /**
     * In AgentKernel, an invalid spec surfaces as MetricDefinitionException and a reached metric
     * limit as MetricCreationException; each carries the metric name.
     */
    AggregatedMetric createMetric(String name, MetricAggregatorType aggregator, MetricTimeRollupType timeRollup,
                                  MetricClusterRollupType clusterRollup, MetricHoleHandlingType holeHandling)
            throws MetricCreationException, MetricCollectionException, MetricDefinitionException;

    MetricCollector getMetricCollector();
}
