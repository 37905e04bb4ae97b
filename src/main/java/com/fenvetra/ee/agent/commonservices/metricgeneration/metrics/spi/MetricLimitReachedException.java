/*
 * Thrown by MetricCollector.getMetric for a new metric past the limit; metrics already made can
 * still be fetched.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * The agent reports as many metrics as it may; no new one is made.
 */
public class MetricLimitReachedException extends MetricCollectionException {

    public MetricLimitReachedException(String message) {
        super(message);
    }

    public MetricLimitReachedException(String message, Throwable cause) {
        super(message, cause);
    }
}
