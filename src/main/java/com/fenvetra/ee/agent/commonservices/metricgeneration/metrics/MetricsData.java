/*
 * Settings handed to MetricSink.initialize: the interval length in milliseconds, the most
 * intervals a sink may keep unsent, and the most tries per interval, to compare with
 * MetricSnapshot.nextAttempt. No value is checked here, so zero or negative values pass through.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * How metrics are published to a sink: the length of an interval, how many intervals a sink may hold back, and
 * how often it tries to send one.
 */
public class MetricsData {

    private final int reportIntervalMillis;
    private final int maxSamples;
    private final int maxRetries;

    public MetricsData(int reportIntervalMillis, int maxSamples, int maxRetries) {
        this.reportIntervalMillis = reportIntervalMillis;
        this.maxSamples = maxSamples;
        this.maxRetries = maxRetries;
    }

    public int getReportIntervalMillis() {
        return reportIntervalMillis;
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
