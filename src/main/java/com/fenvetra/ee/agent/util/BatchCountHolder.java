/*
 * Wraps an AtomicInteger so that increments from several threads are not lost, while equals and
 * hashCode follow the current value, letting holders of the same number stand for one map key.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A count (or an id) that can be incremented concurrently, equal to another holding the same value so that it can
 * key a map; {@link #next()} tells the period of an every-n-th count (n being the value).
 */
public final class BatchCountHolder {

    private final AtomicInteger value;

    public BatchCountHolder(int value) {
        this.value = new AtomicInteger(value);
    }

    public int getValue() {
        return value.get();
    }

    public int incrementAndGet() {
        return value.incrementAndGet();
    }

    /** The period of the count (every how many occurrences), -1 when it has none. */
    public int next() {
        // A value of 4 gives 4; 0 or any negative value gives -1.
        int period = value.get();
        return period > 0 ? period : -1;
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
