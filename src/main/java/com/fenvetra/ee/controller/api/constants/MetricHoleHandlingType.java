/*
 * Two constants, REGULAR_COUNTER and RATE_COUNTER; code compares them by identity or by name.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * How the controller fills a minute in which a metric has no value.
 */
public enum MetricHoleHandlingType {
    REGULAR_COUNTER, RATE_COUNTER
}
