/*
 * An immutable package-private record whose fields the cleaner reads directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

/**
 * A transaction the demarcator began and the {@link TransactionCacheCleaner} watches until it is ended: when it was
 * begun, whether it was started on its thread (else only joined), whether it runs asynchronously, and the caller
 * trace entry of the thread that began it, which is restored when the cleaner ends it.
 */
final class EntryRecord {

    final TransactionKey key;
    /**
     * Holds the async flag passed to the constructor.
     */
    final boolean context;
    final boolean started;
    final long timestamp;
    final TransactionContext4 requestContext;

    EntryRecord(TransactionCacheCleaner cleaner, TransactionKey key, boolean async, boolean started, long timestamp,
            TransactionContext4 requestContext) {
        this.key = key;
        this.context = async;
        this.started = started;
        this.timestamp = timestamp;
        this.requestContext = requestContext;
    }

    @Override
    public String toString() {
        // Gives, e.g., "<key> joined async at <timestamp>" for an async transaction that was only
        // joined.
        return key + (started ? " started" : " joined") + (context ? " async" : "") + " at " + timestamp;
    }
}
