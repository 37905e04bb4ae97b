/*
 * Counts how deeply intercepted logging calls are nested on one thread; every enter must be paired
 * with an exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * A thread's depth of intercepted logging calls: only the outermost call of a thread reports an error, so that a
 * logging facade and the backend it calls report it once.
 */
public class ErrorLogState {

    private int depth;

    /** Enters an intercepted logging call; true when it is the outermost. */
    public boolean enter() {
        // The depth is read before it is raised, so 0 means outermost and a nested call gets
        // false.
        return depth++ == 0;
    }

    public void exit() {
        // The depth never drops below zero, so an unmatched exit cannot make the next call look
        // nested.
        if (depth > 0) {
            depth--;
        }
    }

    public void clear() {
        depth = 0;
    }
}
