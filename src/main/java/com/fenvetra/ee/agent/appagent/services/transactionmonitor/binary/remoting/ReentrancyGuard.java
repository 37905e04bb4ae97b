/*
 * Per-thread Boolean flag. mark sets it, reset clears it, and checkAndMark sets it while returning
 * the old state. So only the first of nested calls on a thread sees false, until reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * A per-thread mark of the Thrift interceptors: set while a thread is inside a step that must not run twice (the
 * correlation writer writing its field; the correlation reader having read an incoming header for the entry point).
 */
final class ReentrancyGuard extends ThreadLocal<Boolean> {

    private final Boolean initial;

    /** @param initial the mark of a thread that never set it; null: unmarked */
    ReentrancyGuard(Boolean initial) {
        // A null initial becomes FALSE, so get never returns null on an unset thread and isMarked
        // never unboxes null.
        this.initial = initial == null ? Boolean.FALSE : initial;
    }

    @Override
    protected Boolean initialValue() {
        return initial;
    }

    void mark() {
        set(Boolean.TRUE);
    }

    boolean isMarked() {
        return get().booleanValue();
    }

    /** Marks the thread; true if it was marked already. */
    boolean checkAndMark() {
        // Reading and setting are two steps, but the value belongs to the current thread, so no
        // other thread can come between them.
        boolean marked = isMarked();
        mark();
        return marked;
    }

    void reset() {
        set(Boolean.FALSE);
    }
}
