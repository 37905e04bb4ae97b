/*
 * Keeps a per-thread flag; deactivate removes the thread-local entry rather than storing false, so
 * pooled threads keep no leftover value.
 */
package com.fenvetra.ee.agent.util;

/**
 * Marks the current thread while a transaction under debugging runs on it.
 */
public final class DebugMarker {

    private static final ThreadLocal<Boolean> active = new ThreadLocal<Boolean>();

    private DebugMarker() {
    }

    public static void activate() {
        active.set(Boolean.TRUE);
    }

    public static void deactivate() {
        active.remove();
    }
}
