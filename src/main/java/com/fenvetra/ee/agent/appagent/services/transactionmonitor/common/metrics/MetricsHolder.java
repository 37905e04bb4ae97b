/*
 * Keeps one AggregatedMetric per path of the form Object Monitor|type|id|name, created the first
 * time a recorder asks for that path. The sample counters are SUM metrics that get 1 on each call,
 * while sizes, growth and the start and end times are OBSERVATION metrics. All of them are rolled
 * up individually. A metric comes from the collector when there is one and it accepts the spec;
 * otherwise a local MetricAggregator is made and cached like any other.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metrics of the application diagnostic data the object monitor watches (caches, collections, tracked
 * objects): per data type and id, their sizes, counts, growth and the times they were watched, reported through the
 * agent's metric collector ("Object Monitor|type|id|name").
 */
public class MetricsHolder {

    private static final Logger logger = Logger.getLogger(MetricsHolder.class);
    private static final char SEPARATOR = '|';

    private final MetricCollector collector;
    /**
     * Must stay a ConcurrentHashMap, because metric casts this field to call putIfAbsent.
     */
    private final Map<String, AggregatedMetric> metrics = new ConcurrentHashMap<String, AggregatedMetric>();

    public MetricsHolder(MetricCollector collector) {
        this.collector = collector;
    }

    /**
     * Each call adds 1, so the metric counts how many shallow-size samples were taken for that
     * type and id.
     */
    public void recordShallowSizeSample(ApplicationDiagnosticDataType type, long id) {
        metric(type, id, "Shallow Size Samples", MetricAggregatorType.SUM).addValue(1L);
    }

    public void recordInstanceCountSample(ApplicationDiagnosticDataType type, long id) {
        metric(type, id, "Instance Count Samples", MetricAggregatorType.SUM).addValue(1L);
    }

    public void recordDeepSize(ApplicationDiagnosticDataType type, long id, long size) {
        getDeepSizeMetric(type, id).addValue(size);
    }

    public AggregatedMetric getDeepSizeMetric(ApplicationDiagnosticDataType type, long id) {
        return metric(type, id, "Deep Size", MetricAggregatorType.OBSERVATION);
    }

    public void recordGrowthFactor(ApplicationDiagnosticDataType type, long id, long growth) {
        metric(type, id, "Growth Factor", MetricAggregatorType.OBSERVATION).addValue(growth);
    }

    public void reportSize(ApplicationDiagnosticDataType type, long id, int size) {
        metric(type, id, "Size", MetricAggregatorType.OBSERVATION).addValue(size);
    }

    /**
     * The id is unboxed, so a null id throws NullPointerException.
     */
    public void setStartTime(ApplicationDiagnosticDataType type, Long id, long time) {
        metric(type, id.longValue(), "Start Time", MetricAggregatorType.OBSERVATION).setAbsoluteValue(time);
    }

    public void setEndTime(ApplicationDiagnosticDataType type, Long id, long time) {
        metric(type, id.longValue(), "End Time", MetricAggregatorType.OBSERVATION).setAbsoluteValue(time);
    }

    private AggregatedMetric metric(ApplicationDiagnosticDataType type, long id, String name, MetricAggregatorType aggregation) {
        // For a type whose string form is T, id 5 and name Size, the path is Object
        // Monitor|T|5|Size.
        String path = new StringBuilder("Object Monitor").append(SEPARATOR).append(type).append(SEPARATOR).append(id)
                .append(SEPARATOR).append(name).toString();
        // Only the first request for a path decides its aggregation; later calls with another
        // aggregation get the stored metric unchanged.
        AggregatedMetric metric = metrics.get(path);
        if (metric == null) {
            // SUM gets time rollup SUM with RATE_COUNTER, and OBSERVATION gets time rollup AVERAGE
            // with REGULAR_COUNTER; MetricFactory instead rolls observations up as CURRENT.
            MetricSpec spec = new MetricSpec(path, aggregation,
                    aggregation == MetricAggregatorType.SUM ? MetricTimeRollupType.SUM : MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.INDIVIDUAL,
                    aggregation == MetricAggregatorType.SUM ? MetricHoleHandlingType.RATE_COUNTER : MetricHoleHandlingType.REGULAR_COUNTER);
            metric = lookup(spec);
            // Two threads can both miss the cache and both look the metric up; putIfAbsent keeps
            // the first one stored and the other thread returns it, so every caller of a path
            // shares one instance.
            AggregatedMetric existing = ((ConcurrentHashMap<String, AggregatedMetric>) metrics).putIfAbsent(path, metric);
            if (existing != null) {
                metric = existing;
            }
        }
        return metric;
    }

    private AggregatedMetric lookup(MetricSpec spec) {
        // With no collector every metric is local. Any exception from the collector is logged at
        // debug level and also falls back to a local aggregator, which then stays cached for that
        // path.
        if (collector != null) {
            try {
                return collector.getMetric(spec);
            } catch (Exception e) {
                logger.debug("metric not registered: " + spec, e);
            }
        }
        return new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(spec);
    }
}
