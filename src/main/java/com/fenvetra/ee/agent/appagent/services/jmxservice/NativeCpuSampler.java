/*
 * Feeds each sample to a RateCalculator sized by the processor count and keeps the last rate the
 * calculator gives, so a sample that yields no rate leaves the previous rate in place.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * The CPU sampler used where the agent's native support is on. No native library is part of this build: it keeps
 * the CPU usage rate of the last interval as the JMX figures give it.
 */
public class NativeCpuSampler implements JmxMetricSource {

    private final RateCalculator calculator = new RateCalculator(Runtime.getRuntime().availableProcessors());
    private volatile long lastRate = -1L;

    public void sample(long uptimeMillis, long cpuNanos) {
        long rate = calculator.calculate(uptimeMillis, cpuNanos);
        // -1 from the calculator means no rate for this sample; it never overwrites a rate already
        // kept.
        if (rate != -1L) {
            lastRate = rate;
        }
    }

    /** @return the CPU usage percent of the last interval, -1 before two samples. */
    public long getLastRate() {
        return lastRate;
    }
}
