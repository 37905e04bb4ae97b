/*
 * Tracks one collection's growth across samples. The constructor records its class name, size and
 * time; sample() rereads the size and counts consecutive increases; flagIfGrowing turns that count
 * into a one-time flag. Only the weak reference points at the collection, so it can still be
 * garbage collected, after which sample() returns false.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.lang.ref.WeakReference;

/**
 * One collection (or map) that a tracker watches, held weakly: its size when first seen, its size at the last
 * sample, and for how many samples in a row it has grown.
 */
public class CollectionEntry {

    private final WeakReference<Object> collection;
    private final String className;
    private final int initialSize;
    private final long firstSeen;
    private volatile int size;
    private volatile int growingSamples;
    private volatile boolean flagged;

    CollectionEntry(Object collection, int size) {
        this.collection = new WeakReference<Object>(collection);
        // The class name is copied now so records can still name the class after the collection is
        // gone.
        this.className = collection.getClass().getName();
        this.initialSize = size;
        this.size = size;
        this.firstSeen = System.currentTimeMillis();
    }

    /** Reads the size again; false once the collection is gone. */
    boolean sample() {
        Object value = collection.get();
        if (value == null) {
            return false;
        }
        int now = CollectionSizes.sizeOfObject(value);
        // Only strict growth counts. Created at 10, then samples 12, 15, 15, 20 give counts 1, 2,
        // 0, 1; an equal or smaller size resets the count. A non-collection always sizes -1 and so
        // never grows.
        growingSamples = now > size ? growingSamples + 1 : 0;
        size = now;
        return true;
    }

    /** Grown over CollectionLimits.lowerLimit samples in a row and not yet flagged: flags it. */
    boolean flagIfGrowing() {
        // The count must reach lowerLimit: with 3, the third growing sample in a row flags the
        // entry. Once flagged, this never returns true again, even if the collection keeps
        // growing.
        if (flagged || growingSamples < CollectionLimits.lowerLimit) {
            return false;
        }
        flagged = true;
        return true;
    }

    /**
     * Null once the collection has been garbage collected.
     */
    public Object getCollection() {
        return collection.get();
    }

    public String getClassName() {
        return className;
    }

    public int getInitialSize() {
        return initialSize;
    }

    public int getSize() {
        return size;
    }

    public long getFirstSeen() {
        return firstSeen;
    }
}
