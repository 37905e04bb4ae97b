/*
 * Thrown by MetricCollector.lookup when no metric has been made or registered under the spec's
 * name.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric could not be found.
 */
public class MetricLookupException extends com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricException {

    public MetricLookupException(String message) {
        super(message);
    }

    public MetricLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
