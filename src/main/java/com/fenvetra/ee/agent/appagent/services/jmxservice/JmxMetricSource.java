package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Takes the JVM's CPU time at each collection.
 */
public interface JmxMetricSource {

    /**
     * @param uptimeMillis the JVM's uptime
     * @param cpuNanos     the CPU time the process has used
     */
    void sample(long uptimeMillis, long cpuNanos);
}
