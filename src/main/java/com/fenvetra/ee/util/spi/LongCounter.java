/*
 * Declares reading, setting and atomically incrementing one long.
 */
package com.fenvetra.ee.util.spi;

/** A thread-safe long counter. */
public interface LongCounter {
    long get();

    void set(long value);

    long incrementAndGet();
}
