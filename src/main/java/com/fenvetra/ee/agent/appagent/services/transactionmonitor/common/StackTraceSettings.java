/*
 * Process-wide singleton that admits error ids into a synchronized set until it holds MAX_ERRORS.
 * The isEnabledFor method returns true for an id already admitted and admits a new positive id
 * while there is room. Ids of zero or below are always refused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * For which registered errors the stack trace is registered too: the first {@value #MAX_ERRORS} errors that ask,
 * and those again afterwards.
 */
public final class StackTraceSettings {

    static final int MAX_ERRORS = 500;
    private static final StackTraceSettings instance = new StackTraceSettings();

    private final Set<Long> errorIds = Collections.synchronizedSet(new HashSet<Long>());

    public static StackTraceSettings getInstance() {
        return instance;
    }

    public boolean isEnabledFor(long errorId) {
        if (errorId <= 0L) {
            return false;
        }
        synchronized (errorIds) {
            // Locked as a whole so contains, size and add act as one step; otherwise two threads
            // could both see 499 and push the set to 501. Once 500 ids are in, a new id returns
            // false while any of those 500 still returns true.
            return errorIds.contains(errorId) || (errorIds.size() < MAX_ERRORS && errorIds.add(errorId));
        }
    }
}
