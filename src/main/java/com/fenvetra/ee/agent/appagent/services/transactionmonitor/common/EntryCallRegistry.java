/*
 * Collects interceptors under the object's lock through register and freezes the list at close,
 * after which register does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry-point interceptors a transaction passed through, in order. Closing it at the end of the transaction
 * tells how many entries took part (the node count handed to end-user monitoring).
 */
public class EntryCallRegistry {

    private final List<AbstractEntryPointInterceptor> entries = new ArrayList<AbstractEntryPointInterceptor>(2);
    private boolean closed;

    public synchronized void register(AbstractEntryPointInterceptor interceptor) {
        // Duplicates are found by equals, so an interceptor passed through twice is counted once.
        if (!closed && !entries.contains(interceptor)) {
            entries.add(interceptor);
        }
    }

    /**
     * Closes the registry of the ending transaction; a caller trace entry that ends with it counts as one more
     * entry. Returns the number of entries.
     */
    public synchronized int close(TransactionContext5 transaction, TransactionContext4 callerExit) {
        closed = true;
        int count = entries.size();
        // Example: two registered entries and a caller exit whose match point is not among them
        // give 3; if the match point is among them, or is null, the count stays 2.
        if (callerExit != null && callerExit.getMatchPoint() != null && !entries.contains(callerExit.getMatchPoint())) {
            count++;
        }
        return count;
    }

    public synchronized List<AbstractEntryPointInterceptor> getEntries() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<AbstractEntryPointInterceptor>(entries);
    }
}
