/*
 * Caches a two-slot limit array per counter type, created on first read and dropped by reset.
 * Reads and reset both lock the class, so a reset never races the creation of an entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.EnumMap;
import java.util.Map;

/**
 * The limits of the request counters: how many requests of a kind may be captured at once, and how many per key in
 * one window. No setting names them (they would be hidden), so they are the defaults.
 */
final class CounterSettings {

    private static final int DEFAULT_MAX_ACTIVE = 20;
    private static final int DEFAULT_MAX_WINDOW = 5;

    /**
     * Each array holds the max active at index 0 and the max per window at index 1, so every type
     * currently gets 20 and 5.
     */
    private static final Map<RequestCounter.Type, int[]> limits = new EnumMap<RequestCounter.Type, int[]>(RequestCounter.Type.class);

    private CounterSettings() {
    }

    /** Forgets the limits read so far: the next reads take them anew. */
    static synchronized void reset() {
        limits.clear();
    }

    static int maxActive(RequestCounter.Type type) {
        return limitsOf(type)[0];
    }

    static int maxWindow(RequestCounter.Type type) {
        return limitsOf(type)[1];
    }

    /**
     * The same array is handed out on every read until reset clears the cache and the next read
     * creates a new one.
     */
    private static synchronized int[] limitsOf(RequestCounter.Type type) {
        int[] typeLimits = limits.get(type);
        if (typeLimits == null) {
            typeLimits = new int[] {DEFAULT_MAX_ACTIVE, DEFAULT_MAX_WINDOW};
            limits.put(type, typeLimits);
        }
        return typeLimits;
    }
}
