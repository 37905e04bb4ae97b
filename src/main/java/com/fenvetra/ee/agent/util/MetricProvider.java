package com.fenvetra.ee.agent.util;

/**
 * A key that a business transaction metric is created from.
 */
public interface MetricProvider {
}
