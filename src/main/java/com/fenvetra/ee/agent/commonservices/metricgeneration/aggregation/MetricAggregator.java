/*
 * Keeps a running count, sum, min, max, sum of squares and last value for one metric under its own
 * lock. These are fed by addValue, addAggregate or setAbsoluteValue and are turned into a
 * RawMetricValue by the spec's aggregator type when getCurrentValue is called. reset closes an
 * interval: it zeroes the running figures but keeps the last value, and for ever increasing
 * counters it remembers that value as the baseline for the next interval's growth; clear drops the
 * baseline too. A flush reaches the sink after addValue has released the lock.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Aggregates the values reported to one metric over an interval, by the metric's aggregator type: AVERAGE gives
 * the average of the values, SUM their sum, OBSERVATION the last value, and OBSERVATION_FOREVERINCREASING how much
 * an ever increasing counter grew since the interval before (its value when it was reset meanwhile).
 */
public class MetricAggregator implements AggregatedMetric {

    private final MetricSpec spec;
    private AggregationSink sink;
    private long count;
    private long sum;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private long last;
    /**
     * A double, so squares of large values don't overflow a long; it is used only for the standard
     * deviation.
     */
    private double sumOfSquares;
    /**
     * The counter's last value in the interval before; OBSERVATION_FOREVERINCREASING subtracts it,
     * and it counts only while hasPrevious is set.
     */
    private long previousCounter;
    private boolean hasPrevious;

    public MetricAggregator(MetricSpec spec) {
        this.spec = spec;
    }

    public MetricSpec getSpec() {
        return spec;
    }

    public void setAggregationSink(AggregationSink sink) {
        this.sink = sink;
    }

    public synchronized void addValue(long value) {
        count++;
        sum += value;
        sumOfSquares += (double) value * value;
        min = Math.min(min, value);
        max = Math.max(max, value);
        last = value;
    }

    public void addValueWithFlush(long value, boolean flushRequested) {
        addValue(value);
        // Read once into a local, so a concurrent setAggregationSink can't null it between the
        // check and the call.
        AggregationSink s = sink;
        if (flushRequested && s != null) {
            s.flush(this);
        }
    }

    public synchronized void addAggregate(long min, long max, long sum, long count) {
        if (count <= 0) {
            return;
        }
        this.count += count;
        this.sum += sum;
        // Counts each of the batch's values as its mean, sum/count, which adds sum*sum/count to
        // the squares; e.g. sum 30 over count 3 adds 300.
        this.sumOfSquares += (double) sum * sum / count;
        this.min = Math.min(this.min, min);
        this.max = Math.max(this.max, max);
        // The batch's max stands in for its last value, because the batch gives no order.
        this.last = max;
    }

    public synchronized void setAbsoluteValue(long absoluteValue) {
        // Kept at least 1, so getCurrentValue doesn't treat the metric as empty and return zeros
        // after an absolute value was set.
        count = Math.max(count, 1);
        sum = absoluteValue;
        min = absoluteValue;
        max = absoluteValue;
        last = absoluteValue;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized float getAverage() {
        return count == 0 ? 0F : (float) sum / count;
    }

    public synchronized float getStandardDeviation() {
        if (count == 0) {
            return 0F;
        }
        double mean = (double) sum / count;
        // The variance is the mean of the squares minus the square of the mean; the max with zero
        // keeps rounding from putting a tiny negative number under the square root.
        return (float) Math.sqrt(Math.max(0D, sumOfSquares / count - mean * mean));
    }

    public synchronized RawMetricValue getCurrentValue() {
        long value;
        switch (spec.getAggregatorType()) {
            case AVERAGE:
                value = count == 0 ? 0L : Math.round((double) sum / count);
                break;
            case SUM:
                value = sum;
                break;
            case OBSERVATION_FOREVERINCREASING:
                // Example: baseline 100 and last 130 give 30; a last of 20 is below the baseline,
                // so the counter was reset and 20 is reported; with no baseline yet, the raw value
                // is reported.
                value = count == 0 ? 0L : !hasPrevious || last < previousCounter ? last : last - previousCounter;
                break;
            default:
                value = last;
        }
        // An empty interval gives all zeros whatever the type, so a counter with no values reports
        // no growth.
        return count == 0 ? new RawMetricValue(0L, 0L, 0L, 0L, 0L) : new RawMetricValue(value, count, min, max, sum);
    }

    public synchronized void reset() {
        // Only an interval that had values moves the baseline, so an empty interval keeps the old
        // one; last is left as it is, so the next interval measures its growth from it.
        if (count > 0 && spec.getAggregatorType() == MetricAggregatorType.OBSERVATION_FOREVERINCREASING) {
            previousCounter = last;
            hasPrevious = true;
        }
        count = 0;
        sum = 0;
        sumOfSquares = 0D;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
    }

    public synchronized void clear() {
        reset();
        last = 0;
        previousCounter = 0;
        hasPrevious = false;
    }

    public MetricAggregatorType getAggregatorType() {
        return spec.getAggregatorType();
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return spec.getName() + "=" + getCurrentValue().getValue();
    }
}
