/*
 * Runs delayed checks on one daemon scheduler thread. The first schedule keeps an entry in its
 * store and purges it with TIMEOUT if it is still stored and unfinished when the delay ends; the
 * second drops a thread's correlation string if it is unchanged when the delay ends. Both look at
 * the state only when the task fires, so work that finished in time leaves the task with nothing
 * to do.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestContextStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Purges the caller trace entries that wait too long for their end: each scheduled entry is kept in its store, and
 * if it has not ended when its timeout passes it is removed and purged for {@code TIMEOUT}.
 */
public class TimeoutController {

    /**
     * One daemon thread named transaction-timeout runs every task in turn, so it never keeps the
     * JVM alive, and a slow purge delays the tasks after it.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "transaction-timeout");
            t.setDaemon(true);
            return t;
        }
    });

    public void schedule(final TransactionContext entry, final RequestContextStore store, long timeoutMillis) {
        // The entry goes into the store before the task is scheduled, so even a zero delay finds
        // it there.
        store.add(entry);
        timer.schedule(new Runnable() {
            public void run() {
                // When the entry was already taken off the store, remove answers false and nothing
                // is purged; isFinished covers an entry that ended but is still stored.
                if (store.remove(entry) && !entry.isFinished()) {
                    entry.purge(TransactionContext.PurgeReason.TIMEOUT);
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    // A thread's incoming correlation string (hub setCorrelationString) that no entry took in time is dropped
    public void schedule(long timeoutMillis, final TransactionContext3 thread) {
        // The string is captured now, when the timer is set, and compared when the timer fires.
        final String correlation = thread.getCorrelationString();
        timer.schedule(new Runnable() {
            public void run() {
                // Only the same string is cleared: a correlation the thread took in the meantime
                // is kept, and a null captured at scheduling makes the task do nothing.
                if (correlation != null && correlation.equals(thread.getCorrelationString())) {
                    thread.setCorrelationString(null);
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
