/*
 * Holds one thread's timing counters as mutable long cells. The durations and counts arrays are
 * sized to the number of METRIC constants, with one cell each, and are created once, so they are
 * never resized.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * One thread's timers: when its current handling started, and per {@link ProxyHealthDataHolder.METRIC} the summed
 * durations (nanoseconds) and the count. Only the owning thread writes them.
 */
class ThreadHealthData {
    final Value start = new Value();
    final Value[] durations = newValues();
    final Value[] counts = newValues();

    private static Value[] newValues() {
        Value[] values = new Value[ProxyHealthDataHolder.METRIC.values().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value();
        }
        return values;
    }

    static final class Value {
        /**
         * volatile lets other threads read the latest value the owning thread wrote, without
         * locking.
         */
        volatile long value;

        void add(long amount) {
            value += amount;
        }

        void increment() {
            value++;
        }
    }
}
