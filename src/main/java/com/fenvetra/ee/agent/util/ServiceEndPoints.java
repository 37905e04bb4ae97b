package com.fenvetra.ee.agent.util;

import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the service endpoints a request went through, in the order it reached them. */
public class ServiceEndPoints {

    private final Set<Long> ids = new LinkedHashSet<Long>();

    public synchronized void add(long id) {
        this.ids.add(Long.valueOf(id));
    }

    public synchronized int size() {
        return this.ids.size();
    }

    public synchronized long[] getIds() {
        long[] result = new long[this.ids.size()];
        int i = 0;
        for (Long id : this.ids) {
            result[i++] = id.longValue();
        }
        return result;
    }
}
