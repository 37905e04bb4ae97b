/*
 * Collects the endpoint ids and a summed time for one request. Every method locks the instance, so
 * one instance can be shared between threads.
 */
package com.fenvetra.ee.agent.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the service endpoints a request went through, in the order it reached them, and the time spent in
 * them (a transaction's server time, added as its segments end).
 */
public class ServiceEndPoints {

    /**
     * Insertion-ordered set: an id added twice keeps its first position and counts once in size,
     * so adding 7, 3, 7 gives ids [7, 3].
     */
    private final Set<Long> ids = new LinkedHashSet<Long>();
    private long time;

    public synchronized void add(long id) {
        this.ids.add(Long.valueOf(id));
    }

    public synchronized int size() {
        return this.ids.size();
    }

    /**
     * Builds a new array on each call, so the caller may change it without affecting the set.
     */
    public synchronized long[] getIds() {
        long[] result = new long[this.ids.size()];
        int i = 0;
        for (Long id : this.ids) {
            result[i++] = id.longValue();
        }
        return result;
    }

    public synchronized void addTime(long time) {
        this.time += time;
    }

    public synchronized long getTime() {
        return this.time;
    }
}
