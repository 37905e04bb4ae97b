/*
 * An AtomicLong is incremented before each return, so no two callers get the same id, and the
 * first id is 1.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out increasing ids, starting at 1, to concurrent callers.
 */
public final class IdSequence {

    private final AtomicLong last = new AtomicLong();

    public long next() {
        return last.incrementAndGet();
    }
}
