/*
 * Mutable fields without accessors, filled in by the code that sums timers over threads.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * The total time and count of one timer over all threads.
 */
class MetricSummary {
    int metricIndex;
    long totalTime;
    long count;
}
