/*
 * Declares the callbacks for three kinds of timed-out work: whole tracked transactions, entries
 * made by callers, and plain entries, the latter two named by path and thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TrackedTransaction;

/**
 * Told by the {@link ExpiringTransactionCache} about the transactions and entries that have been pending for longer
 * than their timeout.
 */
public interface TransactionTimeoutHandler {

    void expireTransaction(TrackedTransaction transaction);

    /** An entry made by a caller (the calling side of a pending call) timed out. */
    void expireCallerEntry(String path, String threadName);

    void expireEntry(String path, String threadName);
}
