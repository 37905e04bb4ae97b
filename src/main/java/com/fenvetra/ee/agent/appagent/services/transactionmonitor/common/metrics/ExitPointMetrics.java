/*
 * Builds the four metrics of one exit point and target as local aggregators and wraps them in an
 * ExitPointMetricSet. The collector is kept only so their values can be handed over later.
 * reportPending moves pending values and keeps the metrics, while reportAll moves them and then
 * clears the set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.List;

/**
 * The metrics of the calls of one type to one exit point and target, as {@link ExitCallMetricsCollector} keeps them:
 * aggregated locally, and handed to the agent's metric collector when the collector reports.
 */
class ExitPointMetrics {

    private final MetricCollector collector;
    private final ExitPointMetricSet metricSet;

    ExitPointMetrics(MetricCollector collector, String exitPointName, TransactionExitPointType exitPointType,
                     String target) {
        this.collector = collector;
        // The source is null: these metrics carry no ExitCallMetricSource.
        this.metricSet = new ExitPointMetricSet(
                metric(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, exitPointType, exitPointName, target),
                metric(BTPerformanceCounterType.CALLS_PER_MIN, exitPointType, exitPointName, target),
                metric(BTPerformanceCounterType.ERRORS_PER_MIN, exitPointType, exitPointName, target), null);
        // The nanosecond metric is always present here, so batches recorded with nanos set also
        // reach it.
        metricSet.setNanosResponseTime(
                metric(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, exitPointType, exitPointName, target));
    }

    private static AggregatedMetric metric(BTPerformanceCounterType counterType, TransactionExitPointType exitPointType,
                                           String exitPointName, String target) {
        List<ExitPointDescriptor> noChain = Collections.emptyList();
        // Keyed by the node's component id, an empty chain and crossApp false, so only the counter
        // kind, exit point type, name and target vary between the four metrics.
        CrossAppExitMetric key = new CrossAppExitMetric(TransactionMonitorService3.getComponentId(), counterType,
                noChain, exitPointType, exitPointName, target, false);
        // Always a local aggregator and never the collector's metric, which is why values must be
        // handed over by report; each spec is made with the current time.
        return new MetricAggregator(
                key.createMetric(System.currentTimeMillis()));
    }

    ExitPointMetricSet getMetricSet() {
        return metricSet;
    }

    /** Hands what was aggregated since the last report to the agent's collector. */
    void reportPending() {
        metricSet.report(collector);
    }

    /** Hands over what is pending, and the local metrics start over, the previous intervals forgotten. */
    void reportAll() {
        metricSet.report(collector);
        // Clearing runs even when report stopped early on a collector failure, so values it could
        // not hand over are cleared too.
        metricSet.unregister(collector);
    }
}
