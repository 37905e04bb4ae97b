/*
 * The bounded map, set, list and identity cache all share this class: before storing something
 * new, each calls admit with its current size, and admit either allows the element or applies the
 * policy. The warned flag tracks the one-time message, and setMaxSize clears it so that a new
 * bound can warn again.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import org.apache.log4j.Logger;

/**
 * The bound of one of the agent's bounded collections, named by its group and name, and what happens when an element
 * would go beyond it: dropped silently, dropped with a warning (logged once), or refused with an exception whose
 * cause is a {@link BoundExceededException}.
 */
final class Bounds {

    private static final Logger logger = Logger.getLogger(Bounds.class);

    private volatile int maxSize;
    private final BoundsPolicy policy;
    private final String group;
    private final String name;
    private final Object owner;
    /**
     * Set once the message for the current bound has been logged, both by the warn policy and by
     * report, so each bound logs at most one message.
     */
    private volatile boolean warned;
    private volatile boolean reporting;

    Bounds(int maxSize, BoundsPolicy policy, String group, String name, Object owner) {
        this.maxSize = maxSize;
        this.policy = policy;
        this.group = group;
        this.name = name;
        this.owner = owner;
    }

    void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        this.warned = false;
    }

    /** Whether a refusal under the silent or the exception policy is also logged (once). */
    void setReporting(boolean reporting) {
        this.reporting = reporting;
    }

    int getMaxSize() {
        return maxSize;
    }

    /** Whether a new element may join a collection holding size elements; applies the policy when not. */
    boolean admit(int size) {
        // Admits while size is below the bound: with maxSize 3, sizes 0, 1 and 2 pass and size 3
        // is refused; a maxSize of 0 or less refuses everything.
        if (size < maxSize) {
            return true;
        }
        String message = group + '/' + name + (owner != null ? " of " + owner : "") + ": bound of " + maxSize
                + " reached";
        switch (policy) {
            case EXCEPTION_IF_BOUND_EXCEEDED:
                report(message);
                // The BoundExceededException travels as the cause of an unchecked
                // IllegalStateException, so callers need not declare it.
                throw new IllegalStateException(message, new BoundExceededException(message));
            case SILENT_FAIL_BOUND_EXCEEDED:
                report(message);
                return false;
            default:
                if (!warned) {
                    warned = true;
                    logger.warn(message + ", further elements are dropped");
                }
                return false;
        }
    }

    private void report(String message) {
        if (reporting && !warned) {
            warned = true;
            logger.warn(message);
        }
    }
}
