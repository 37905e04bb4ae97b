/*
 * Base for definition errors such as InvalidMetricSpecException, so a caller can catch every
 * invalid definition in one clause.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric definition is not valid.
 */
public class MetricDefinitionException extends com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricException {

    public MetricDefinitionException(String message) {
        super(message);
    }

    public MetricDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }
}
