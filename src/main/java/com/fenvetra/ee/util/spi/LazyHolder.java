/*
 * Declares get, set and atomic swap of one shared reference.
 */
package com.fenvetra.ee.util.spi;

/** A thread-safe reference to a value that is set and replaced while others read it. */
public interface LazyHolder<T> {
    T get();

    void set(T value);

    T getAndSet(T value);
}
