package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A count (or an id) that can be incremented concurrently, equal to another holding the same value so that it can
 * key a map; {@link #next()} counts occurrences and tells every n-th one, n being the initial value.
 */
public final class BatchCountHolder {

    private final AtomicInteger value;
    private final AtomicInteger occurrences = new AtomicInteger();

    public BatchCountHolder(int value) {
        this.value = new AtomicInteger(value);
    }

    public int getValue() {
        return value.get();
    }

    public int incrementAndGet() {
        return value.incrementAndGet();
    }

    /** Counts one more occurrence: its number when it is a multiple of the value, else -1. */
    public int next() {
        int n = occurrences.incrementAndGet();
        int period = value.get();
        return period > 0 && n % period == 0 ? n : -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BatchCountHolder && ((BatchCountHolder) other).getValue() == getValue();
    }

    @Override
    public int hashCode() {
        return getValue();
    }
}
