/*
 * Records per-method hotspot state that several threads may touch: indexes under the instance
 * lock, variant bounds in a concurrent map, the call count in an atomic counter and the threshold
 * in a volatile field.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A hotspot method: its class and name, the indexes under which its calls are recorded, its threshold (ms), how
 * often its calls were recorded, and the signature bounds of the variants it was woven in.
 */
public class HotspotThreshold {

    public final String className;
    public final String methodName;
    /** The first index of the method. */
    public long id;
    private final List<Integer> indexes = new ArrayList<Integer>(1);
    private final Map<Long, Long> valuesById = new ConcurrentHashMap<Long, Long>();
    private final AtomicInteger count = new AtomicInteger();
    private volatile int threshold;

    public HotspotThreshold(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    /**
     * The first index ever added becomes id and later ones never replace it; duplicates are
     * ignored, so addIndex(4), addIndex(7), addIndex(4) leaves id 4 and indexes [4, 7].
     */
    public synchronized void addIndex(int index) {
        if (this.indexes.isEmpty()) {
            this.id = index;
        }
        if (!this.indexes.contains(Integer.valueOf(index))) {
            this.indexes.add(Integer.valueOf(index));
        }
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * A threshold of zero or below, including the initial 0, means inactive.
     */
    public boolean isActive() {
        return this.threshold > 0;
    }

    public void incrementCount(int calls) {
        this.count.addAndGet(calls);
    }

    /** Whether the method's calls reached the limit. */
    public boolean matches(int limit) {
        // With 3 calls counted, matches(5) is false and matches(3) is true.
        return this.count.get() >= limit;
    }

    /**
     * Records the signature bounds of a variant of the method and tells whether it is woven: a variant whose bounds
     * were saved with the hotspot list, or any variant when none were.
     */
    public boolean shouldTransform(long firstBound, long secondBound) {
        // The directory is asked before the bounds are stored, and the bounds are stored whether
        // known or not; a later call with the same first bound replaces its second bound.
        boolean known = HotspotDirectory.hasSignature(this.className, this.methodName, firstBound, secondBound);
        this.valuesById.put(Long.valueOf(firstBound), Long.valueOf(secondBound));
        return known;
    }

    public Map<Long, Long> getValuesById() {
        return this.valuesById;
    }

    @Override
    public String toString() {
        return this.className + '.' + this.methodName + this.indexes;
    }
}
