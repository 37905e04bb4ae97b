/*
 * Stores transactions in a ConcurrentHashMap, so threads that begin and end them need no extra
 * lock; every lookup and store first maps its key through keyOf. Lookup by guid and removal by
 * transaction scan all entries, so each costs one pass over the map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The demarcator's transaction map: transactions by key, shared by the threads that begin and end them. A key with a
 * name is kept under that name, so a snippet and a handle of the same name find the same transaction.
 */
public class DefaultTransactionMap implements TransactionMap {

    private final ConcurrentHashMap<Object, TransactionContext5> transactions = new ConcurrentHashMap<Object, TransactionContext5>();

    /**
     * A TransactionKey with a name maps to that name string, so a plain String equal to the name
     * finds the same entry; an unnamed key is used as it is.
     */
    private static Object keyOf(Object key) {
        if (key instanceof TransactionKey) {
            String name = ((TransactionKey) key).getName();
            if (name != null) {
                return name;
            }
        }
        return key;
    }

    public TransactionContext5 get(Object key) {
        // ConcurrentHashMap rejects null keys, hence this guard; put has no such guard, so both
        // its key and its transaction must be non-null.
        return key == null ? null : transactions.get(keyOf(key));
    }

    public TransactionContext5 getById(String guid) {
        if (guid == null) {
            return null;
        }
        // Returns the first match found; the iteration is weakly consistent, so entries added or
        // removed meanwhile may or may not be seen.
        for (TransactionContext5 transaction : transactions.values()) {
            if (guid.equals(transaction.getGuid())) {
                return transaction;
            }
        }
        return null;
    }

    public void put(TransactionKey key, TransactionContext5 transaction) {
        transactions.put(keyOf(key), transaction);
    }

    public TransactionContext5 remove(Object key) {
        if (key == null) {
            return null;
        }
        // A transaction passed as the key is matched by identity against the values, and every key
        // mapping to it is removed; e.g. a transaction stored under two names loses both entries.
        if (key instanceof TransactionContext5) {
            TransactionContext5 removed = null;
            for (Iterator<Map.Entry<Object, TransactionContext5>> it = transactions.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Object, TransactionContext5> entry = it.next();
                if (entry.getValue() == key) {
                    removed = entry.getValue();
                    it.remove();
                }
            }
            return removed;
        }
        return transactions.remove(keyOf(key));
    }

    public void clear() {
        transactions.clear();
    }
}
