/*
 * Describes a metric that gathers values over one interval, from single values, batches aggregated
 * elsewhere or an absolute value, and gives them back as one RawMetricValue. reset starts the next
 * interval, while clear also drops what carries over between intervals.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * A metric that values are reported to; it aggregates them over the current interval.
 */
public interface AggregatedMetric {

    /** @return the metric's value over the current interval so far */
    RawMetricValue getCurrentValue();

    /**
     * The sink that addValueWithFlush hands the metric to; MetricAggregator skips the flush while
     * no sink is set.
     */
    void setAggregationSink(AggregationSink sink);

    void addValue(long value);

    /** Adds the value, and when asked hands the metric to its sink at once. */
    void addValueWithFlush(long value, boolean flushRequested);

    /** Adds values that were aggregated elsewhere. */
    void addAggregate(long min, long max, long sum, long count);

    /** Sets the value an observation metric shows, whatever was reported before in the interval. */
    void setAbsoluteValue(long absoluteValue);

    /**
     * How many values were reported in the current interval; zero after reset or clear.
     */
    long getCount();

    /** The average of the values reported in the current interval. */
    float getAverage();

    /** The standard deviation of the values reported in the current interval. */
    float getStandardDeviation();

    /** Starts a new interval. */
    void reset();

    /** Forgets everything, the previous intervals too. */
    void clear();

    MetricAggregatorType getAggregatorType();

    boolean isEnabled();
}
