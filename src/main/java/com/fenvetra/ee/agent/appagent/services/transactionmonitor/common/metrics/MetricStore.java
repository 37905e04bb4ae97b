/*
 * Caches the AggregatedMetric of each information-point counter by PerformanceMetricKey, asking
 * the collector for a metric only on the first lookup of a key. The spec getters build a fresh key
 * and return its spec without touching the cache. The metric getters, register and addDefinition
 * all go through metric, which turns a collector failure into a logged warning plus an uncached
 * MetricAggregator. reset empties the cache, so the next lookup of each key asks the collector
 * again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointDefinition;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The information points' metrics (calls, response time and errors per point), taken from the agent's collector.
 */
public class MetricStore {

    private static final Logger logger = Logger.getLogger(MetricStore.class.getName());

    private final MetricCollector collector;
    /**
     * Keyed by PerformanceMetricKey, so that key's equals and hashCode decide whether two lookups
     * share one metric.
     */
    private final Map<PerformanceMetricKey, AggregatedMetric> metrics = new ConcurrentHashMap<PerformanceMetricKey, AggregatedMetric>();

    public MetricStore(MetricCollector collector) {
        this.collector = collector;
    }

    public void reset() {
        metrics.clear();
    }

    /**
     * Only the spec is built; nothing is registered with the collector or cached.
     */
    public MetricSpec getCallsSpec(String pointName) {
        return new PerformanceMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, pointName).getMetric();
    }

    public MetricSpec getResponseTimeSpec(String pointName) {
        return new PerformanceMetricKey(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, pointName).getMetric();
    }

    public MetricSpec getErrorsSpec(String pointName) {
        return new PerformanceMetricKey(InfoPointPerformanceCounterType.ERRORS_PER_MIN, pointName).getMetric();
    }

    public AggregatedMetric getCallsMetric(String pointName) {
        return metric(new PerformanceMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, pointName));
    }

    public AggregatedMetric getResponseTimeMetric(String pointName) {
        return metric(new PerformanceMetricKey(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, pointName));
    }

    public AggregatedMetric getErrorsMetric(String pointName) {
        return metric(new PerformanceMetricKey(InfoPointPerformanceCounterType.ERRORS_PER_MIN, pointName));
    }

    /** Makes the metrics of an information point now, so that they are reported before its first call. */
    public void register(InfoPointDefinition point) {
        getCallsMetric(point.getName());
        getResponseTimeMetric(point.getName());
        getErrorsMetric(point.getName());
    }

    /** Makes the metric a data gatherer of the information point defines, rolled up as the definition says. */
    public void addDefinition(InfoPointMetricDefinition definition, String pointName) {
        // Only the counter type is chosen here: a SUM rollup picks CALLS_PER_MIN, and any other
        // rollup picks AVERAGE_RESPONSE_TIME.
        InfoPointPerformanceCounterType counterType = definition.getMetricTimeRollupType() == MetricTimeRollupType.SUM
                ? InfoPointPerformanceCounterType.CALLS_PER_MIN : InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME;
        // The returned metric is dropped; the call is made for the lookup and caching it triggers.
        metric(new PerformanceMetricKey(counterType, definition.getName(), pointName));
    }

    /** The metric of the key, registered with the collector on first use. */
    public AggregatedMetric createMetric(PerformanceMetricKey key) throws MetricCollectionException, MetricDefinitionException {
        AggregatedMetric metric = metrics.get(key);
        if (metric == null) {
            // A collector exception propagates before the put, so a failed key is not cached and
            // is tried again on the next call.
            metric = collector.getMetric(key.getMetric());
            metrics.put(key, metric);
        }
        return metric;
    }

    private AggregatedMetric metric(PerformanceMetricKey key) {
        try {
            return createMetric(key);
        } catch (MetricCollectionException e) {
            logger.warn("metric not collected: " + key, e);
        } catch (MetricDefinitionException e) {
            logger.warn("invalid metric: " + key, e);
        }
        // The fallback aggregator is neither cached nor handed to the collector, so each failed
        // lookup yields a separate instance and the next call asks the collector again.
        return new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(key.getMetric());
    }
}
