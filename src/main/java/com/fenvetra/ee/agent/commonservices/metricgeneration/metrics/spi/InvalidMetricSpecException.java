/*
 * Thrown by MetricCollector.getMetric for a spec that lacks its name or a type; as a
 * MetricDefinitionException, it is caught together with the other definition errors.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric spec lacks its name or one of its types.
 */
public class InvalidMetricSpecException extends MetricDefinitionException {

    public InvalidMetricSpecException(String message) {
        super(message);
    }

    public InvalidMetricSpecException(String message, Throwable cause) {
        super(message, cause);
    }
}
