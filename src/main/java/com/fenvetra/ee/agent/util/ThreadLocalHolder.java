/*
 * Pairs a ThreadLocal with a synchronized weak map from each thread to the same Cell object. The
 * owning thread reads its cell without locking, while other threads can reach the cell through the
 * map and reset it. A thread's cell is registered the first time that thread touches the holder,
 * through get, set or remove.
 */
package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A per-thread value, like a ThreadLocal, that can also be dropped for another thread or for all threads at once.
 */
public class ThreadLocalHolder<T> implements Cleanable {

    private static final class Cell<T> {
        volatile T value;
        /**
         * Separates a value that was never set, or was reset, from one set to null, so get calls
         * initialValue again only in the first case.
         */
        volatile boolean set;
    }

    /**
     * Weak keys let an entry go once its Thread object is no longer reachable.
     */
    private final Map<Thread, Cell<T>> cells = Collections.synchronizedMap(new WeakHashMap<Thread, Cell<T>>());

    private final ThreadLocal<Cell<T>> local = new ThreadLocal<Cell<T>>() {
        @Override
        protected Cell<T> initialValue() {
            Cell<T> cell = new Cell<T>();
            cells.put(Thread.currentThread(), cell);
            return cell;
        }
    };

    /** The value a thread sees before it sets one. */
    protected T initialValue() {
        return null;
    }

    public T get() {
        Cell<T> cell = local.get();
        if (!cell.set) {
            cell.value = initialValue();
            cell.set = true;
        }
        return cell.value;
    }

    public void set(T value) {
        Cell<T> cell = local.get();
        cell.value = value;
        cell.set = true;
    }

    /** Drops the current thread's value. */
    public void remove() {
        reset(local.get());
    }

    /** Drops the values of all threads. */
    public void clearAll() {
        List<Cell<T>> all;
        // Iterating a view of a synchronizedMap requires holding the map's own lock. The cells are
        // copied so that the resets run without holding it.
        synchronized (cells) {
            all = new ArrayList<Cell<T>>(cells.values());
        }
        for (Cell<T> cell : all) {
            reset(cell);
        }
    }

    public void cleanup(Thread thread) {
        // A thread that never touched this holder has no cell, and nothing happens.
        Cell<T> cell = cells.get(thread);
        if (cell != null) {
            reset(cell);
        }
    }

    private void reset(Cell<T> cell) {
        cell.set = false;
        cell.value = null;
    }
}
