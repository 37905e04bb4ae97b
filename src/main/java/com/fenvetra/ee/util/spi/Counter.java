/*
 * Declares atomic reads, writes, increments, additions, swaps and compare-and-set on one int.
 */
package com.fenvetra.ee.util.spi;

/** A thread-safe int counter. */
public interface Counter {
    int get();

    void set(int value);

    int incrementAndGet();

    int decrementAndGet();

    int addAndGet(int delta);

    int getAndSet(int value);

    boolean compareAndSet(int expect, int update);
}
