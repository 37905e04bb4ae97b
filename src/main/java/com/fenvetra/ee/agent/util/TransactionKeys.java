/*
 * Derives a parent-side key from a transaction context: its name, or its guid when the name is
 * null. An empty name is still used, and when both are null the key is null.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

/**
 * Keys of a transaction's data in its parent's aggregates.
 */
public final class TransactionKeys {

    private TransactionKeys() {
    }

    /** The key a child transaction's errors are counted under in its parent: its name, else its guid. */
    public static String errorKey(TransactionContext5 transaction) {
        String name = transaction.getTransactionName();
        return name != null ? name : transaction.getGuid();
    }
}
