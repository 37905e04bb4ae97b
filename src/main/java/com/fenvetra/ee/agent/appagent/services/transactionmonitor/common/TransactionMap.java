/*
 * Declares how the demarcator stores and finds running transactions: put by a TransactionKey, get
 * and remove by any object, a lookup by guid and a full clear.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

/** The demarcator's running transactions by their {@link TransactionKey}. */
public interface TransactionMap {

    /**
     * The key is typed as Object, so any object may be passed; how it matches the stored keys is
     * up to the implementation.
     */
    TransactionContext5 get(Object key);

    /** The running transaction whose guid this is (the parent of an asynchronous child), or null. */
    TransactionContext5 getById(String guid);

    void put(TransactionKey key, TransactionContext5 transaction);

    /** Removes the entry of the key, or every entry of the transaction when a transaction is given. */
    TransactionContext5 remove(Object key);

    void clear();
}
