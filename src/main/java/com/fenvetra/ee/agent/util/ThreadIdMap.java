/*
 * Stores one value per thread in a fixed array sized by the limit, using the thread id as the
 * index.
 */
package com.fenvetra.ee.agent.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Values kept per thread in an array indexed by thread id, for threads whose id is below the limit.
 */
public class ThreadIdMap<T> {

    private final T[] values;

    @SuppressWarnings("unchecked")
    public ThreadIdMap(Class<T> type, int limit) {
        this.values = (T[]) Array.newInstance(type, limit);
    }

    public T get(Thread thread) {
        long id = thread.getId();
        // Ids at or past the limit are neither stored nor found: with limit 64, put for thread id
        // 70 does nothing and get returns null.
        return id < values.length ? values[(int) id] : null;
    }

    public void put(Thread thread, T value) {
        long id = thread.getId();
        if (id < values.length) {
            values[(int) id] = value;
        }
    }

    public void clear() {
        // This is the only call that drops entries; a value stays until it is overwritten or
        // cleared, even after its thread ends.
        Arrays.fill(values, null);
    }
}
