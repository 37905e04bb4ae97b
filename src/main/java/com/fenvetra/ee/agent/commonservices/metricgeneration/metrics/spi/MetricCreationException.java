/*
 * Checked MetricException for a metric that could not be made, kept apart from the definition and
 * collection failures in this package.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric could not be made.
 */
public class MetricCreationException extends com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricException {

    public MetricCreationException(String message) {
        super(message);
    }

    public MetricCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
