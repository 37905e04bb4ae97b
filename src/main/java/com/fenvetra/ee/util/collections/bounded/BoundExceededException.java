/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.fenvetra.ee.util.collections.bounded;

/** Thrown by a full bounded collection whose policy is EXCEPTION_IF_BOUND_EXCEEDED. */
public class BoundExceededException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BoundExceededException(String message) {
        super(message);
    }
}
