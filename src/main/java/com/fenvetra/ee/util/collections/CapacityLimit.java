/*
 * Holds a fixed capacity; isExceededBy is true only above it, so with capacity 10 a size of 10
 * passes and 11 exceeds it.
 */
package com.fenvetra.ee.util.collections;

/** The number of elements a bounded collection may hold. */
public final class CapacityLimit {
    private final int capacity;

    public CapacityLimit(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public boolean isExceededBy(int size) {
        return size > capacity;
    }
}
