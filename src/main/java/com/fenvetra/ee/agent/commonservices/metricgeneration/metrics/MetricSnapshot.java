/*
 * Holds one interval's values keyed by MetricSpec, so entries match by metric name through
 * MetricSpec.equals. It also counts send attempts, which a sink can check against MetricsData's
 * retry limit. The map is kept as it was given, not copied.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import java.util.Map;

/**
 * The values of the agent's metrics over one interval, which starts at the timestamp (controller time).
 */
public class MetricSnapshot {

    private final long timestamp;
    private final Map<MetricSpec, RawMetricValue> values;
    private int attempts;

    public MetricSnapshot(long timestamp, Map<MetricSpec, RawMetricValue> values) {
        this.timestamp = timestamp;
        this.values = values;
    }

    public String getName() {
        return "metrics of " + timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<MetricSpec, RawMetricValue> getValues() {
        return values;
    }

    /** @return how often sending it was tried, counting this time */
    public int nextAttempt() {
        // Pre-increment: the first call returns 1.
        return ++attempts;
    }

    @Override
    public String toString() {
        return getName() + " " + values;
    }
}
