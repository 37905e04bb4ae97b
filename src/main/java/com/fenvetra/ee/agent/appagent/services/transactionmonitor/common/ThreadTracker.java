/*
 * Gives every thread its own transaction context through a ThreadLocal that builds one on the
 * thread's first call and wires it to the EUM configuration manager; the getters and clearContext
 * always act on the calling thread's context. A separate concurrent set holds the thread ids that
 * callers mark and unmark, independent of the contexts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each thread's transaction context (created on first use) and the ids of the threads whose transactions
 * run with a debug marker.
 */
public class ThreadTracker {

    /**
     * initialValue runs once per thread, the first time get is called there; later calls return
     * the same context, which clearContext resets rather than replaces.
     */
    private final ThreadLocal<ThreadTransactionContext> contexts = new ThreadLocal<ThreadTransactionContext>() {
        @Override
        protected ThreadTransactionContext initialValue() {
            ThreadTransactionContext context = new ThreadTransactionContext();
            context.setConfigurationService(EumConfigManager.getInstance());
            return context;
        }
    };
    /**
     * Concurrent so threads can add and remove ids while others test them; adding an id twice
     * keeps one entry, and removing an absent id does nothing.
     */
    private final Set<Long> trackedThreads = ConcurrentHashMap.newKeySet();

    /** The calling thread's transaction context. */
    public TransactionContext3 getDataCollector() {
        return contexts.get();
    }

    /** The transaction running on the calling thread, if any. */
    public TransactionContext5 getActiveDefinition() {
        return contexts.get().getTransaction();
    }

    /** Forgets the calling thread's transaction state. */
    public void clearContext() {
        // reset keeps the context object on the thread, so a later getDataCollector returns the
        // same instance with its transaction state cleared.
        contexts.get().reset();
    }

    public void setRequestName(String requestName) {
        TransactionContext5 active = getActiveDefinition();
        // Only a ChildTransaction takes a request name; with no transaction, or one of another
        // kind, the name is dropped.
        if (active instanceof ChildTransaction) {
            ((ChildTransaction) active).setRequestName(requestName);
        }
    }

    public void track(long threadId) {
        trackedThreads.add(threadId);
    }

    public void untrack(long threadId) {
        trackedThreads.remove(threadId);
    }

    public boolean isTracked(long threadId) {
        return trackedThreads.contains(threadId);
    }
}
