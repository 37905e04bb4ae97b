/*
 * Implementations are driven only through collectMetrics, which takes nothing and returns nothing,
 * so each one finds its own figures and metrics.
 */
package com.fenvetra.proto;

/**
 * Reads a group of the JVM's figures and reports them to their metrics.
 */
public interface MetricCollector {

    void collectMetrics();
}
