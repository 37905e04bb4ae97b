/*
 * Wraps one transaction and gives data gatherers a narrow view of it: the snapshot only while one
 * is being taken, its property map, and whether it continues an upstream request. Each call reads
 * through to the transaction at the moment it is made, so nothing is cached here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;

/** The data a transaction has collected for its snapshot, as data gatherers read it. */
public class TransactionData {

    private final TransactionContext5 transaction;

    public TransactionData(TransactionContext5 transaction) {
        this.transaction = transaction;
    }

    /** The snapshot gathered values are added to, or null when the transaction takes none. */
    public Snapshot getSnapshot() {
        // hasSnapshot is checked first, so a Snapshot object held while that flag is false still
        // comes back as null.
        return transaction.hasSnapshot() ? transaction.getSnapshot() : null;
    }

    // The transaction's own properties (SpringBeanEntryInterceptor records the request's query string there)
    public java.util.Map<String, Object> getProperties() {
        return transaction.getProperties();
    }

    // Whether the transaction continues one begun upstream (it came in with a correlation header): the JMS
    // entry marker ends it as continuing, not as originating
    public boolean isContinuing() {
        return transaction.isCorrelated();
    }
}
