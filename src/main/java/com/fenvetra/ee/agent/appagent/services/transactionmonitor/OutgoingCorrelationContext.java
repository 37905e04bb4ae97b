/*
 * Keeps correlation entries in insertion order and builds a fresh copy on each read. When the
 * transaction has its own header, the copy also gets that header keyed by the transaction's guid.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.Clock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The correlation data a transaction hands on through its outgoing calls, and until when a correlation that
 * names it may still be accepted.
 */
public class OutgoingCorrelationContext {

    private final TransactionContext5 transaction;
    private final Map<String, String> correlationData = new LinkedHashMap<String, String>();
    /**
     * Stays 0 until scheduleExpiry sets it, and isExpired treats 0 as never expiring.
     */
    private volatile long expiresAt;

    public OutgoingCorrelationContext(TransactionContext5 transaction) {
        this.transaction = transaction;
    }

    public Map<String, String> getCorrelationData() {
        // A copy, so callers can change it without touching the stored entries. The header entry
        // is added after the stored ones, or replaces the value in place if its key is already
        // present.
        Map<String, String> data = new LinkedHashMap<String, String>(correlationData);
        if (transaction.getCorrelationHeader() != null) {
            data.put(transaction.getGuid(), transaction.getCorrelationHeader());
        }
        return data;
    }

    public void put(String key, String value) {
        correlationData.put(key, value);
    }

    /** Keeps the correlation open for the given time from now; the transaction is tracked until then. */
    public void scheduleExpiry(long timeoutMillis, TransactionContext5 owner) {
        expiresAt = Clock.now() + timeoutMillis;
        owner.getTrackedTransaction();
    }

    public boolean isExpired() {
        // Example: scheduled at time 1000 with a 500 ms timeout, expiresAt is 1500, and the
        // context counts as expired only once Clock.now() passes 1500.
        return expiresAt > 0 && Clock.now() > expiresAt;
    }
}
