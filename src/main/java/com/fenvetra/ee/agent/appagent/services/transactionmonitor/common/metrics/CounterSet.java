/*
 * Hands out the agent's self-monitoring counters and the counters of monitored items, each made
 * once and cached by name in one shared map. Each fixed getter calls counter() with a name and a
 * counter kind, while monitored items go through getOrCreateMetric with a MetricKey's spec.
 * Whether a new counter comes from the collector or is a local MetricAggregator depends on the
 * started flag when it is first asked for. That is why start() and stop() clear the cache, so
 * counters are remade under the new state. Call start() before recording for values to reach the
 * collector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transaction monitor's own counters (calls, durations, entries and exits, slow calls, stalls, timeouts, the
 * socket figures of snapshots, thread and pool gauges) and the counters of monitored items. While collection is
 * started they are the agent collector's metrics; before, or when the collector refuses one, they count locally.
 */
public class CounterSet {

    private static final Logger logger = Logger.getLogger(CounterSet.class.getName());

    /**
     * May be null; then every counter is a local aggregator whatever the started flag says.
     */
    private final MetricCollector collector;
    /**
     * Prefix of every fixed counter's name, joined to the counter's name with MetricNode's
     * separator.
     */
    private final String root;
    /**
     * Keyed by the short counter name for the fixed getters and by the full spec name for
     * monitored items; both kinds share this one cache.
     */
    private final Map<String, AggregatedMetric> counters = new ConcurrentHashMap<String, AggregatedMetric>();
    /**
     * Volatile so that counter lookups on recording threads see start() and stop() without
     * locking.
     */
    private volatile boolean started;

    public CounterSet(MetricCollector collector) {
        this(collector, MetricConstants.ROOT);
    }

    /** Counters under their own root, for a second recorder beside the node's. */
    public CounterSet(MetricCollector collector, String root) {
        this.collector = collector;
        this.root = root;
    }

    public void start() {
        started = true;
        // Drops counters made while stopped, so the next getter call asks the collector instead of
        // reusing a local aggregator; values held in the dropped ones are discarded, not merged.
        counters.clear();
    }

    public void stop() {
        started = false;
        // Drops collector-backed counters, so later getter calls make local aggregators again.
        counters.clear();
    }

    public AggregatedMetric getCallsMetric() {
        return counter("calls", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getCallDurationMetric() {
        return counter("call duration", BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    }

    /**
     * The six snapshot getters pair a count, a byte total and a block time, for socket reads
     * (first to third) and for socket writes (fourth to sixth).
     */
    public AggregatedMetric getFirstSnapshotMetric() {
        return counter("snapshot socket reads", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getSecondSnapshotMetric() {
        return counter("snapshot socket bytes read", BTPerformanceCounterType.NETWORK_BYTES_READ);
    }

    public AggregatedMetric getThirdSnapshotMetric() {
        return counter("snapshot socket read time", BTPerformanceCounterType.AVERAGE_BLOCK_TIME);
    }

    public AggregatedMetric getFourthSnapshotMetric() {
        return counter("snapshot socket writes", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getFifthSnapshotMetric() {
        return counter("snapshot socket bytes written", BTPerformanceCounterType.NETWORK_BYTES_WRITTEN);
    }

    public AggregatedMetric getSixthSnapshotMetric() {
        return counter("snapshot socket write time", BTPerformanceCounterType.AVERAGE_BLOCK_TIME);
    }

    /**
     * The only fixed counter kept as a custom sum rather than a rate, an average or an instance
     * count.
     */
    public AggregatedMetric getCountMetric() {
        return counter("count", BTPerformanceCounterType.CUSTOM_SUM);
    }

    public AggregatedMetric getHitsMetric() {
        return counter("hits", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getEntriesMetric() {
        return counter("entries", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getExitsMetric() {
        return counter("exits", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getSlowCallsMetric() {
        return counter("slow calls", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getStallsMetric() {
        return counter("stalls", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public AggregatedMetric getDurationMetric() {
        return counter("duration", BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    }

    public AggregatedMetric getTimeoutsMetric() {
        return counter("timeouts", BTPerformanceCounterType.CALLS_PER_MIN);
    }

    /**
     * Instance-count gauges follow: blocked, threads, queue depth and pool size.
     */
    public AggregatedMetric getBlockCountMetric() {
        return counter("blocked", BTPerformanceCounterType.INSTANCE_COUNT);
    }

    public AggregatedMetric getThreadCountMetric() {
        return counter("threads", BTPerformanceCounterType.INSTANCE_COUNT);
    }

    public AggregatedMetric getQueueDepthMetric() {
        return counter("queue depth", BTPerformanceCounterType.INSTANCE_COUNT);
    }

    public AggregatedMetric getPoolSizeMetric() {
        return counter("pool size", BTPerformanceCounterType.INSTANCE_COUNT);
    }

    /** The counter of a monitored item. */
    public AggregatedMetric getOrCreateMetric(MetricKey key) throws MetricCollectionException, MetricDefinitionException {
        // The key's spec name doubles as the cache key, so two keys producing the same spec name
        // share one counter.
        MetricSpec spec = key.createSpec();
        AggregatedMetric metric = counters.get(spec.getName());
        if (metric == null) {
            // Unlike counter(), a collector failure here is not caught: the exception reaches the
            // caller and nothing is cached, so the next call tries again.
            metric = started && collector != null ? collector.getMetric(spec)
                    : new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(spec);
            counters.put(spec.getName(), metric);
        }
        return metric;
    }

    /** Makes the item's counter now, so that it is reported before its first value. */
    public void register(MetricKey key) {
        // Both checked failures are logged at warn and swallowed, so registering never throws; the
        // counter is then made by a later getOrCreateMetric call if that one succeeds.
        try {
            getOrCreateMetric(key);
        } catch (MetricCollectionException e) {
            logger.warn("metric not collected: " + key, e);
        } catch (MetricDefinitionException e) {
            logger.warn("invalid metric: " + key, e);
        }
    }

    private AggregatedMetric counter(String name, BTPerformanceCounterType counterType) {
        AggregatedMetric metric = counters.get(name);
        if (metric == null) {
            // With name "calls" the spec name is the root, then MetricNode.SEPARATOR, then
            // "calls", and the counter kind is handed to MetricFactory alongside it.
            MetricSpec spec = MetricFactory.create(root + MetricNode.SEPARATOR + name, counterType);
            // The local aggregator is made first, so it remains the result when there is no
            // collector, when collection is stopped, or when getMetric throws.
            metric = new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(spec);
            if (started && collector != null) {
                try {
                    metric = collector.getMetric(spec);
                } catch (Exception e) {
                    // Any exception, not only the checked ones, is logged at debug and the local
                    // aggregator is kept and cached, so this counter stays local until start() or
                    // stop() clears the map.
                    logger.debug("metric not collected: " + spec, e);
                }
            }
            counters.put(name, metric);
        }
        return metric;
    }
}
