/*
 * Holds a transaction's policy, a count of the threads still working for it and a collector of the
 * errors its children pass up. retain and complete keep the count, and complete also folds the
 * collected errors into the transaction. Each part locks its own object, and complete takes the
 * evaluator's lock first and then the collector's.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionPolicy;

/**
 * Evaluates a transaction against the policy it runs under and counts the threads that still work for it:
 * each continuation retains it, and completing releases one reference.
 */
public class TransactionEvaluator {

    private TransactionPolicy policy;
    /**
     * Starts at 1 for the thread that began the transaction. Example: two retains make it 3, three
     * completes then return 2, 1 and 0, and the caller that sees 0 knows the last thread is done.
     */
    private int references = 1;
    private final PropagatedErrors errorCollector = new PropagatedErrors();

    public void setPolicy(TransactionPolicy policy) {
        this.policy = policy;
    }

    public TransactionPolicy getPolicy() {
        return policy;
    }

    /** Whether the transaction's errors are also counted for the transaction it was forked from. */
    public boolean propagatesErrors() {
        return TransactionMonitorService3.getTransactionMonitor().isErrorPropagationEnabled();
    }

    /** The errors the transaction's asynchronous children handed up to it. */
    public PropagatedErrors getErrorCollector() {
        return errorCollector;
    }

    public synchronized void retain() {
        references++;
    }

    /**
     * Completes one thread's part of the transaction: errors seen in a pending caller trace entry of that thread
     * flag the transaction, and the remaining reference count is returned.
     */
    public synchronized int complete(TransactionContext5 transaction, TransactionContext4 callerEntry) {
        // A flagged pending caller trace entry flags the transaction even when no error record
        // comes with it.
        if (callerEntry != null && callerEntry.isFlagged()) {
            transaction.setFlagged(true);
        }
        // Draining empties the collector, so each propagated error is added once even if complete
        // runs on several threads.
        for (ErrorRecord error : errorCollector.drain()) {
            transaction.addError(error);
            transaction.setFlagged(true);
        }
        // The count never goes below 0: a complete after it reached 0 returns 0 again.
        if (references > 0) {
            references--;
        }
        return references;
    }

    /** Errors handed up by child transactions, each child's once, by the child's key, until the parent completes. */
    public static final class PropagatedErrors {

        /**
         * LinkedHashMap keeps children in the order they first reported, so drain returns the
         * errors grouped by child in that order.
         */
        private final Map<String, List<ErrorRecord>> errors = new LinkedHashMap<String, List<ErrorRecord>>();

        public synchronized void add(ErrorRecord error, String key) {
            List<ErrorRecord> list = errors.get(key);
            if (list == null) {
                list = new ArrayList<ErrorRecord>(1);
                errors.put(key, list);
            }
            // Duplicates are judged by ErrorRecord.equals and only within one key; the same error
            // under two keys is kept twice.
            if (!list.contains(error)) {
                list.add(error);
            }
        }

        synchronized List<ErrorRecord> drain() {
            // Copy and clear happen under one lock, so an add from another thread lands either in
            // this drain or in the next.
            List<ErrorRecord> all = new ArrayList<ErrorRecord>();
            for (List<ErrorRecord> list : errors.values()) {
                all.addAll(list);
            }
            errors.clear();
            return all;
        }
    }
}
