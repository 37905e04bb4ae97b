/*
 * MetricAggregator.getCurrentValue switches on these; OBSERVATION falls to its default branch, the
 * last value.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * How the values reported for a metric within one interval make its value: their average, their sum, the last one, or the growth of an ever increasing counter over the interval.
 */
public enum MetricAggregatorType {
    AVERAGE, SUM, OBSERVATION, OBSERVATION_FOREVERINCREASING
}
