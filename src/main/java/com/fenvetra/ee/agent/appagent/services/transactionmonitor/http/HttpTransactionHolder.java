/*
 * Per-thread slot for a request object: set stores it for the calling thread, and clear removes
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * The HTTP request (wrapper) of the entry point the thread is serving, held for the thread while the entry runs
 * (set at its begin, cleared at its end).
 */
public final class HttpTransactionHolder {

    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<Object>();

    private HttpTransactionHolder() {
    }

    public static void set(Object request) {
        CURRENT.set(request);
    }

    public static void clear() {
        // remove, rather than set(null), drops the thread's entry, so a pooled thread does not
        // keep the request reachable.
        CURRENT.remove();
    }
}
