/*
 * Base for collection failures such as MetricLimitReachedException; as a MetricException, it is
 * caught by callers that catch that type.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric's value could not be collected.
 */
public class MetricCollectionException extends com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricException {

    public MetricCollectionException(String message) {
        super(message);
    }

    public MetricCollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
