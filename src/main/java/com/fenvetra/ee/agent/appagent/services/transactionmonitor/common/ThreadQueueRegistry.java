/*
 * Maps each thread to its cache of queue entries in a concurrent reference map; register stores or
 * replaces a thread's cache, and find looks it up, answering null for an unknown or null thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The threads' caches of queue entries, by the thread that owns each; a cache goes with its thread.
 */
class ThreadQueueRegistry {

    /**
     * Keys are compared by identity, as the option asks, so a Thread subclass with its own equals
     * cannot make two threads share a cache.
     */
    private final ConcurrentReferenceHashMap<Thread, ConcurrentLinkedQueue<QueueEntry>> queues =
            new ConcurrentReferenceHashMap<Thread, ConcurrentLinkedQueue<QueueEntry>>(
                    ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    void register(Thread thread, ConcurrentLinkedQueue<QueueEntry> queue) {
        queues.put(thread, queue);
    }

    /** The thread's cache, or null. */
    ConcurrentLinkedQueue<QueueEntry> find(Thread thread) {
        // The null test comes first, so the map is never queried with a null key.
        return thread == null ? null : queues.get(thread);
    }
}
