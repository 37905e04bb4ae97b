/*
 * Collects reported values per metric name, on a timer aligned to the controller clock's interval
 * boundaries. At each close, current values are copied into a MetricSnapshot and every metric is
 * reset. The snapshot is then offered to the MetricSink, which fetches it back through
 * getSnapshot. Metrics come from getMetric, which creates them on demand up to maxMetrics, or from
 * registerMetric, whose derived metrics are read and reset but not counted against the cap.
 * Pausing, an empty interval or a generator that isn't reporting each drop the interval after the
 * reset.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.ConfigChangeHandler;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregationMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.Aggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSnapshot;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricSpecException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLimitReachedException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLookupException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's metrics: values are reported to them through {@link #getReporter()}; at the end of each interval,
 * aligned on the controller's clock, the values of the interval are handed to the uploader and a new interval
 * starts. The setting it is registered for limits how many metrics there may be.
 */
public class MetricAggregator implements ConfigChangeHandler, Aggregator {

    /**
     * This cap applies until onConfigChange supplies a positive number.
     */
    static final int DEFAULT_MAX_METRICS = 5000;

    private final int reportIntervalMillis;
    private final AgentLogger log;
    private final SkewHandler skewHandler;
    private final MetricSink uploader;
    private final AggregationMetricHandler handler;
    /**
     * When true, metrics with no values this interval are included, and an interval without values
     * is still handed on.
     */
    private final boolean publishEmpty;
    /**
     * Metrics created by getMetric, keyed by spec name. Only these count toward maxMetrics.
     */
    private final Map<String, com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator> metrics =
            new ConcurrentHashMap<String, com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator>();
    /**
     * Metrics added through registerMetric, keyed by name. A later registration under the same
     * name replaces the earlier one.
     */
    private final Map<String, AggregatedMetric> registered = new ConcurrentHashMap<String, AggregatedMetric>();
    /**
     * Volatile so that a cap changed on another thread applies to the next creation.
     */
    private volatile int maxMetrics = DEFAULT_MAX_METRICS;
    /**
     * The last closed interval. It is written before publish so that the sink's getSnapshot call
     * sees it.
     */
    private volatile MetricSnapshot snapshot;
    /**
     * Volatile together with paused, because both are set from other threads and read by the timer
     * in closeInterval.
     */
    private volatile AbstractMetricGenerator controllerReporter;
    private volatile boolean paused;
    private final MetricCollector reporter = new MetricCollector() {
        public AggregatedMetric getMetric(MetricSpec spec) throws InvalidMetricSpecException, MetricLimitReachedException {
            // Creates the metric on first use. It throws for an invalid spec, or once the cap is
            // reached for a new name.
            return metric(spec);
        }

        public void registerMetric(String name, AggregatedMetric metric) {
            registered.put(name, metric);
        }

        public void unregisterMetric(String name) {
            registered.remove(name);
        }

        public AggregatedMetric lookup(MetricSpec spec) throws MetricLookupException {
            // A created metric takes precedence over a registered one with the same name.
            AggregatedMetric metric = metrics.get(spec.getName());
            if (metric == null) {
                metric = registered.get(spec.getName());
            }
            if (metric == null) {
                throw new MetricLookupException("no metric " + spec.getName());
            }
            return metric;
        }
    };

    /**
     * @param maxSamples how many intervals the uploader may hold back while it can't send them
     * @param maxRetries how often the uploader tries to send an interval
     * @param publishEmpty whether an interval without values is handed to the uploader too
     */
    public MetricAggregator(int maxSamples, int maxRetries, int reportIntervalMillis, AgentLogger log,
                            SkewHandler skewHandler, MetricSink uploader, AggregationMetricHandler handler,
                            boolean publishEmpty) {
        this.reportIntervalMillis = reportIntervalMillis;
        this.log = log;
        this.skewHandler = skewHandler;
        this.uploader = uploader;
        this.handler = handler;
        this.publishEmpty = publishEmpty;
        // The sink receives its limits before the first interval can close.
        uploader.initialize(new MetricsData(reportIntervalMillis, maxSamples, maxRetries));
        EnvironmentInfo scheduler = AgentConfiguration.getScheduler();
        // Without a scheduler no timer runs, and intervals close only when closeInterval is called
        // directly.
        if (scheduler != null) {
            // Alignment uses controller time, so intervals end on the controller's boundaries.
            long now = controllerTime(Clock.now());
            // The initial delay reaches the next boundary. Example: with interval 60,000 and
            // controller time 1,234,567, the remainder is 34,567 and the delay is 25,433, so the
            // first close falls at 1,260,000. When now sits exactly on a boundary, the delay is a
            // full interval.
            scheduler.scheduleAtFixedRate(new Task() {
                public void run() {
                    // The task passes agent time, and closeInterval converts it.
                    closeInterval(Clock.now());
                }
            }, reportIntervalMillis - now % reportIntervalMillis, reportIntervalMillis, AgentTimeUnit.MILLISECONDS);
        }
    }

    public MetricCollector getReporter() {
        return reporter;
    }

    /** Sets the generator that reports to the controller; intervals are dropped while it reports nothing. */
    public void setControllerReporter(AbstractMetricGenerator controllerReporter) {
        this.controllerReporter = controllerReporter;
    }

    /** Stops handing intervals to the uploader; their values are dropped until {@link #resumeReporting()}. */
    public void pauseReporting() {
        paused = true;
    }

    public void resumeReporting() {
        paused = false;
    }

    /** Takes a new limit on the number of metrics. */
    public void onConfigChange(String key, String value) {
        // The key is not checked, so any key routed here sets the cap. A null or non-numeric value
        // is caught and logged, and the old cap stays.
        try {
            int max = Integer.parseInt(value.trim());
            // Zero and negative values are ignored.
            if (max > 0) {
                // Lowering the cap below the current count keeps the existing metrics; only new
                // names are refused.
                maxMetrics = max;
            }
        } catch (RuntimeException e) {
            log.warn("metric limit " + key + "=" + value + " is not a number");
        }
    }

    public MetricSnapshot getSnapshot() {
        return snapshot;
    }

    private AggregatedMetric metric(MetricSpec spec) throws InvalidMetricSpecException, MetricLimitReachedException {
        // A spec needs a non-empty name, an aggregator type and both rollup types. The hole
        // handling type is not checked here.
        if (spec == null || spec.getName() == null || spec.getName().length() == 0 || spec.getAggregatorType() == null
                || spec.getTimeRollupType() == null || spec.getClusterRollupType() == null) {
            throw new InvalidMetricSpecException("invalid metric spec " + spec);
        }
        com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator m = metrics.get(spec.getName());
        // A lock-free fast path for a name that already exists.
        if (m != null) {
            return m;
        }
        // The second check under the lock keeps two threads from creating the same name and keeps
        // the count check with the insert. Example: with a cap of 5000 and 5000 names present, a
        // 5001st name throws while the existing ones are still returned.
        synchronized (metrics) {
            m = metrics.get(spec.getName());
            if (m == null) {
                if (metrics.size() >= maxMetrics) {
                    throw new MetricLimitReachedException("the agent reports " + maxMetrics + " metrics already, not "
                            + spec.getName());
                }
                m = new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(spec);
                metrics.put(spec.getName(), m);
            }
            return m;
        }
    }

    /** @return the spec of a registered metric: rolled up as MetricsService reports averages, sums and observations */
    private static MetricSpec specOf(String name, MetricAggregatorType type) {
        switch (type) {
            case AVERAGE:
                return new MetricSpec(name, type, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER);
            case OBSERVATION:
                return new MetricSpec(name, type, MetricTimeRollupType.CURRENT, MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER);
            // Any aggregator type other than AVERAGE and OBSERVATION gets a SUM, COLLECTIVE spec.
            default:
                return new MetricSpec(name, type, MetricTimeRollupType.SUM, MetricClusterRollupType.COLLECTIVE,
                        MetricHoleHandlingType.REGULAR_COUNTER);
        }
    }

    private long controllerTime(long agentTime) {
        // Without a skew handler, agent time is used as it is.
        return skewHandler == null ? agentTime : skewHandler.toControllerTime(agentTime);
    }

    /**
     * Ends the current interval: its values are kept as the snapshot, handed to the uploader, and every metric
     * starts a new interval.
     */
    void closeInterval(long now) {
        long end = controllerTime(now);
        // start is the boundary before the last one reached. Example: with interval 60,000 and end
        // 120,500, the result is 120,500 − 500 − 60,000 = 60,000, the interval that just ended.
        long start = end - end % reportIntervalMillis - reportIntervalMillis;
        Map<MetricSpec, RawMetricValue> values = new LinkedHashMap<MetricSpec, RawMetricValue>();
        List<AggregatedMetric> published = new ArrayList<AggregatedMetric>();
        for (com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator m : metrics.values()) {
            // Metrics with no values this interval are left out unless publishEmpty is set.
            if (m.getCount() > 0 || publishEmpty) {
                values.put(m.getSpec(), m.getCurrentValue());
                published.add(m);
            }
        }
        // registered metrics (derived ones) are read before the metrics they are computed from are reset
        for (Map.Entry<String, AggregatedMetric> e : registered.entrySet()) {
            AggregatedMetric m = e.getValue();
            // Disabled registered metrics are left out of the interval but still reset.
            if (m.isEnabled()) {
                values.put(specOf(e.getKey(), m.getAggregatorType()), m.getCurrentValue());
                published.add(m);
            }
            m.reset();
        }
        // Every metric is reset even when the interval is then dropped, so values never carry into
        // the next interval.
        for (com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator m : metrics.values()) {
            m.reset();
        }
        // Set before the checks, so getSnapshot reflects the last interval even when that interval
        // was not published.
        snapshot = new MetricSnapshot(start, values);
        AbstractMetricGenerator generator = controllerReporter;
        // With no generator set, only the paused and empty checks can drop the interval.
        if (paused || (values.isEmpty() && !publishEmpty) || (generator != null && !generator.isReportingEnabled())) {
            return;
        }
        if (handler != null) {
            // The handler receives agent time, not the controller time used for the snapshot, and
            // is called only for intervals that go on.
            handler.onIntervalClosed(now);
        }
        // The sink can still decline. AbstractMetricGenerator's sink follows that generator's
        // reporting switch.
        if (uploader.isEnabled()) {
            try {
                // The sink reads the interval back through getSnapshot on this aggregator.
                uploader.publish(published, this);
            } catch (MetricException e) {
                // The exception is caught, so a failed publish loses only this interval and does
                // not leave closeInterval.
                log.warn("metrics of " + start + " not published", e);
            }
        }
    }
}
