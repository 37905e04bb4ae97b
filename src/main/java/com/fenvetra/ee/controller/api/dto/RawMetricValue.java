/*
 * Holds five longs. Every field except value has a setter; value is set only by the five-argument
 * constructor, and the default constructor leaves all fields at 0.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * The value of a metric over one interval, with the count, minimum, maximum and sum of the values reported.
 */
public class RawMetricValue {

    private long count;
    private long max;
    private long min;
    private long sum;
    private long value;

    public RawMetricValue() {
    }

    /**
     * The arguments run value, count, min, max, sum, which is not the field order, so callers must
     * pass min before max. Nothing checks that min does not exceed max or that sum agrees with
     * count.
     */
    public RawMetricValue(long value, long count, long min, long max, long sum) {
        this.value = value;
        this.count = count;
        this.min = min;
        this.max = max;
        this.sum = sum;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public long getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public long getSum() {
        return sum;
    }
}
