/*
 * Declares atomic read, write, swap and compare-and-set on one boolean.
 */
package com.fenvetra.ee.util.spi;

/** A thread-safe boolean. */
public interface BooleanFlag {
    boolean get();

    void set(boolean value);

    boolean getAndSet(boolean value);

    boolean compareAndSet(boolean expect, boolean update);
}
