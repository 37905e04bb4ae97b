/*
 * Base checked exception of the metrics code; the collection, creation, definition, lookup and
 * registration exceptions extend it.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * A metric could not be defined, collected, registered or published.
 */
public class MetricException extends Exception {

    public MetricException(String message) {
        super(message);
    }

    public MetricException(String message, Throwable cause) {
        super(message, cause);
    }
}
