/*
 * Immutable holder. RuntimeFlags copies its value into every ConfigResponse as the fetch interval.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * The interval, in seconds, at which the language agents ask for their configuration.
 */
public final class MemorySampler {
    private final long interval;

    public MemorySampler(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }
}
