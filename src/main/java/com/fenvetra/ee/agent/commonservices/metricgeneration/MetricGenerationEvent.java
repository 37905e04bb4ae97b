/*
 * The one event a metric generator sends its collectors: make your metrics again.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

/**
 * What a metric generator tells its collectors.
 */
public enum MetricGenerationEvent {
    REFRESH
}
