/*
 * Membership is a concurrent set, so additions, removals and counting may run on different threads
 * without a lock. Counting scans every tracked transaction and compares parent ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The asynchronous transactions the demarcator began and has not ended yet. */
public class AsyncTransactionTracker {

    /**
     * A set backed by ConcurrentHashMap; iteration in countPending sees a weakly consistent view
     * while other threads add or remove.
     */
    private final Set<TransactionContext5> transactions =
            java.util.Collections.newSetFromMap(new ConcurrentHashMap<TransactionContext5, Boolean>());

    public void addTransaction(TransactionContext5 transaction) {
        transactions.add(transaction);
    }

    public void removeTransaction(TransactionContext5 transaction) {
        transactions.remove(transaction);
    }

    /** The running asynchronous transactions forked from the same request as the snippet. */
    public long countPending(ExitCallContext2 snippet) {
        String parent = snippet.getParentId();
        // A snippet without a parent id counts as zero, even when tracked transactions also have a
        // null parent.
        if (parent == null) {
            return 0L;
        }
        long count = 0L;
        for (TransactionContext5 transaction : transactions) {
            // Linear in the number of tracked transactions. Example: three tracked, two with
            // parent id equal to the snippet's, gives 2.
            if (parent.equals(transaction.getParentId())) {
                count++;
            }
        }
        return count;
    }
}
