/*
 * Pools CallElement instances in one shared stack capped at 4096. obtain pops a pooled element or
 * makes a new one, release clears an element and pushes it back if there is room, and clear
 * empties the pool. Every pool access locks on the deque itself, because ArrayDeque is not
 * thread-safe.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.ArrayDeque;

/**
 * Keeps released call elements for reuse, so that building call graphs makes less garbage.
 */
public final class CallElementUtil {

    private static final int MAX_POOLED = 4096;
    private static final ArrayDeque<CallElement> pool = new ArrayDeque<CallElement>();

    private CallElementUtil() {
    }

    /** @return a pooled element, or a new one when the pool is empty */
    public static CallElement obtain() {
        synchronized (pool) {
            CallElement element = pool.poll();
            if (element != null) {
                return element;
            }
        }
        // Allocation happens outside the lock, so an empty pool does not hold up other threads.
        return new CallElement();
    }

    /** @return a new element that never came from the pool */
    public static CallElement create() {
        return new CallElement();
    }

    /** Empties the element and keeps it for reuse. */
    public static void release(CallElement element) {
        // The element is cleared before it is pooled, and the caller must stop using it
        // afterwards, because another thread's obtain may get it.
        element.clear();
        synchronized (pool) {
            if (pool.size() < MAX_POOLED) {
                pool.push(element);
            }
        }
    }

    public static void clear() {
        synchronized (pool) {
            pool.clear();
        }
    }
}
