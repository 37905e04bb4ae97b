package com.fenvetra.ee.controller.api.dto;

public class RawMetricValue {

    private long count;
    private long max;
    private long min;
    private long sum;
    private long value;

    public RawMetricValue() {
    }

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
}
