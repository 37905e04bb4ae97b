/*
 * Wraps a transaction together with the time tracking began, a mutable merged flag, a mutable
 * released flag and a list for data merged in later. None of the fields are synchronized, so
 * callers on different threads must coordinate their access.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.Clock;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction kept track of beyond its thread so that correlation data that arrives later (a custom correlation
 * naming it) can be merged into it before it expires.
 */
public class TrackedTransaction {

    private final TransactionContext5 transaction;
    /**
     * Captured when the wrapper is built, not when the transaction itself began.
     */
    private final long startTime = Clock.now();
    /**
     * Starts with capacity one; getMergedData returns this list itself for callers to fill.
     */
    private final List<Object> mergedData = new ArrayList<Object>(1);
    private boolean merged;
    private boolean released;

    public TrackedTransaction(TransactionContext5 transaction) {
        this.transaction = transaction;
    }

    public TransactionContext5 getTransaction() {
        return transaction;
    }

    public String getId() {
        // The id is the transaction's guid, so the wrapped transaction must not be null.
        return transaction.getGuid();
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public List<Object> getMergedData() {
        return mergedData;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        // One-way: nothing in this class clears released again.
        released = true;
    }

    public String describe() {
        // E.g. guid g1 with description d gives "g1 d" and, once merged is set, "g1 d merged".
        return getId() + ' ' + transaction.getDescription() + (merged ? " merged" : "");
    }
}
