/*
 * Holds one business transaction's counters, created lazily by short key and cached, together with
 * the SLA, request thresholds, stall configuration and exit call list set on it. Whether a new
 * counter is a collector metric or a local aggregator depends on the ready flag when it is first
 * asked for, so activate() and release() clear the cache to have counters remade. Counter names
 * are built from the scope, the business transaction id (or the component id while no positive id
 * is set) and the key. For that reason setBusinessTransactionId should come before the first
 * counter request. Exit-call metrics and pooled values go through lookup and getMetric with their
 * own specs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricSpecException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLimitReachedException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metrics and the thresholds of one business transaction: its response time, call, error, stall, flush and CPU
 * counters, the exit-call metrics registered for it, and the SLA, request thresholds and stall configuration the
 * controller sets for it. The counters are registered with the agent's metric collector under the transaction's
 * scope once the transaction is activated; until then, or when the collector refuses a metric, they aggregate locally.
 */
public class MetricAggregator {

    private static final Logger logger = Logger.getLogger(MetricAggregator.class.getName());

    /**
     * Joins the scope, the id and the key in counter names.
     */
    private static final char SEPARATOR = '|';

    /**
     * May be null; then every metric is a local aggregator.
     */
    private final MetricCollector collector;
    private final String scope;
    /**
     * Used in counter names while no positive business transaction id is set.
     */
    private final long componentId;
    /**
     * Caches counters by short key and pooled values by full spec name; it is a ConcurrentHashMap,
     * which counter() relies on for putIfAbsent.
     */
    private final Map<String, AggregatedMetric> metrics = new ConcurrentHashMap<String, AggregatedMetric>();

    /**
     * These volatile flags and settings are written by setters and read on other threads without
     * locking.
     */
    private volatile boolean ready;
    private volatile long businessTransactionId;
    private volatile SLA sla;
    private volatile BTRequestThresholds requestThresholds;
    private volatile StallConfiguration stallConfiguration;
    /**
     * Never null: setExitCalls replaces null with the empty list.
     */
    private volatile List<ExitPointDescriptor> exitCalls = Collections.emptyList();

    public MetricAggregator(MetricCollector collector, String scope, long componentId) {
        this.collector = collector;
        this.scope = scope;
        this.componentId = componentId;
    }

    /** Registered with the controller: from now on the counters are reported. */
    public void activate() {
        this.ready = true;
        // Counters made before activation were local aggregators; dropping them lets the next
        // request fetch collector metrics, and their values are discarded rather than merged.
        metrics.clear();
    }

    /** The transaction is gone: its counters are cleared and no longer reported. */
    public void release() {
        this.ready = false;
        // Each cached metric is cleared before the map is emptied, so a reference still held
        // elsewhere also stops carrying values.
        for (AggregatedMetric metric : metrics.values()) {
            metric.clear();
        }
        metrics.clear();
    }

    public boolean isReady() {
        return ready;
    }

    /** The aggregated metric of an exit call made in this transaction. */
    public AggregatedMetric register(CrossAppExitMetric metric) {
        // Not cached in the map: each call builds a spec stamped with the current time and goes
        // through lookup again.
        return lookup(metric.createMetric(System.currentTimeMillis()));
    }

    public AggregatedMetric getResponseTimeMetric() {
        // Averages use AVERAGE aggregation and time rollup with regular hole handling; the event
        // counters below use SUM with rate-counter hole handling.
        return counter("art", MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.REGULAR_COUNTER);
    }

    public AggregatedMetric getErrorCounter() {
        return counter("epm", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    public AggregatedMetric getStallCounter() {
        return counter("stalls", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    public AggregatedMetric getFlushCounter() {
        return counter("flushes", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    public AggregatedMetric getCpuTime() {
        return counter("cpu", MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.REGULAR_COUNTER);
    }

    public AggregatedMetric getCpuSampleCount() {
        return counter("cpusamples", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    /** Requests of the BT found slow (counted where the request's experience is judged). */
    public AggregatedMetric getSlowCounter() {
        return counter("slow", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    public AggregatedMetric getVerySlowCounter() {
        return counter("veryslow", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    /** Snapshots of the BT that the snapshot cache dropped to make room. */
    public AggregatedMetric getPurgedCount() {
        return counter("purged", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    /** Snapshots of the BT that the snapshot cache had no room for. */
    public AggregatedMetric getRejectedCount() {
        return counter("rejected", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }

    /** This interval's requests, and of them the slow, very slow, stalled and failed ones. */
    public long getRequestCount() {
        // Read as the number of values added to the response time metric in this interval.
        return getResponseTimeMetric().getCount();
    }

    public long getSlowCount() {
        return getSlowCounter().getCount();
    }

    public long getVerySlowCount() {
        return getVerySlowCounter().getCount();
    }

    public long getStallCount() {
        return getStallCounter().getCount();
    }

    public long getErrorCount() {
        return getErrorCounter().getCount();
    }

    private AggregatedMetric counter(String key, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollup,
                                     MetricHoleHandlingType holeHandling) {
        AggregatedMetric metric = metrics.get(key);
        if (metric == null) {
            // With scope "BT", no business transaction id and component id 7, key "art" gives
            // "BT|7|art". After setBusinessTransactionId(12), new counters become "BT|12|art",
            // while cached ones keep their name until the map is cleared. A null scope leaves the
            // name starting with the separator.
            String name = new StringBuilder(scope == null ? "" : scope).append(SEPARATOR)
                    .append(businessTransactionId > 0 ? businessTransactionId : componentId).append(SEPARATOR).append(key).toString();
            metric = lookup(new MetricSpec(name, aggregatorType, timeRollup, MetricClusterRollupType.INDIVIDUAL, holeHandling));
            // When two threads create the same counter, both keep the instance stored first, so
            // all callers share one metric; the cast holds because the field is always a
            // ConcurrentHashMap.
            AggregatedMetric existing = ((ConcurrentHashMap<String, AggregatedMetric>) metrics).putIfAbsent(key, metric);
            if (existing != null) {
                metric = existing;
            }
        }
        return metric;
    }

    /** The metric of a counter value of this transaction, made on first use. */
    public AggregatedMetric getMetric(PooledMetricValue value) throws InvalidMetricSpecException, MetricLimitReachedException {
        // Same id rule as counter names: the business transaction id when positive, otherwise the
        // component id.
        MetricSpec spec = value.createMetric(businessTransactionId > 0 ? businessTransactionId : componentId);
        if (ready && collector != null) {
            // When ready, collector exceptions reach the caller, unlike in lookup, and the result
            // is not cached here.
            return collector.getMetric(spec);
        }
        // Before activation, local aggregators are cached under the full spec name, so repeated
        // calls for one value share one metric until activate() or release() clears the map.
        AggregatedMetric metric = metrics.get(spec.getName());
        if (metric == null) {
            metric = new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(spec);
            metrics.put(spec.getName(), metric);
        }
        return metric;
    }

    private AggregatedMetric lookup(MetricSpec spec) {
        if (ready && collector != null) {
            try {
                // If the collector fails, the failure is logged at debug and a fresh local
                // aggregator is returned instead.
                return collector.getMetric(spec);
            } catch (Exception e) {
                logger.debug("metric not registered: " + spec, e);
            }
        }
        return new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(spec);
    }


    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }


    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }


    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public StallConfiguration getStallConfiguration() {
        return stallConfiguration;
    }

    public void setStallConfig(StallConfiguration stallConfiguration) {
        this.stallConfiguration = stallConfiguration;
    }


    public void setExitCalls(List<ExitPointDescriptor> exitCalls) {
        this.exitCalls = exitCalls == null ? Collections.<ExitPointDescriptor>emptyList() : exitCalls;
    }

    // The calls of a servlet rule's requests that ran no transaction (http.servlet.ServletInterceptor)
    public AggregatedMetric getCountMetric() {
        // Summed rate counter under key "cpm", named and cached like the other counters.
        return counter("cpm", MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricHoleHandlingType.RATE_COUNTER);
    }
}
