/*
 * Checked MetricException for a failed registration of metrics with the controller, kept apart
 * from failures to collect or define one.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * The controller did not register the agent's metrics.
 */
public class MetricRegistrationException extends com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricException {

    public MetricRegistrationException(String message) {
        super(message);
    }

    public MetricRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
