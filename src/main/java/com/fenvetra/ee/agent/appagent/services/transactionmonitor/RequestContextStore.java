/*
 * Keeps a concurrent set of pending caller trace entries that any thread may add or remove, and
 * also answers the calling thread's current transaction name. Membership follows the entries' own
 * equals and hashCode, so adding an equal entry twice keeps a single one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caller trace entries waiting for their (asynchronous) end, each until it ends or its timeout purges it
 * ({@code TransactionContext.schedule}).
 */
public class RequestContextStore {

    /**
     * A set view over a ConcurrentHashMap, so add, remove and size need no outside lock; size is
     * only a snapshot while other threads change the set.
     */
    private final Set<TransactionContext> pending = Collections.newSetFromMap(new ConcurrentHashMap<TransactionContext, Boolean>());

    public void add(TransactionContext entry) {
        pending.add(entry);
    }

    public boolean remove(TransactionContext entry) {
        // False when the entry is absent, so of two racing removers only one gets true.
        return pending.remove(entry);
    }

    public int size() {
        return pending.size();
    }

    /** The name of the transaction the calling thread runs, if any. */
    public String getName() {
        TransactionContext5 tx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        // Null when the calling thread has no current transaction.
        return tx != null ? tx.getTransactionName() : null;
    }
}
