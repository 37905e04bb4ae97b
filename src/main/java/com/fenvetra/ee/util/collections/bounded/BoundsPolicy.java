package com.fenvetra.ee.util.collections.bounded;

/** What a bounded collection does with an element added when it is full. */
public enum BoundsPolicy {
    /** Drops the element without a word. */
    SILENT_FAIL_BOUND_EXCEEDED,
    /** Drops the element and logs a warning. */
    WARN_IF_BOUND_EXCEEDED,
    /** Drops the element and calls the collection's listener. */
    CALL_ACTION_IF_BOUND_EXCEEDED,
    /** Throws {@link BoundExceededException}. */
    EXCEPTION_IF_BOUND_EXCEEDED
}
