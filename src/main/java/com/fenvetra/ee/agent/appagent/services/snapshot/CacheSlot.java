/*
 * Holds a bounded FIFO of snapshots under one monitor. add refuses once size are held, and poll
 * returns null when empty.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayDeque;

/**
 * One slot of a BoundedSnapshotCache: at most size snapshots, taken out oldest first.
 */
class CacheSlot {

    private final ArrayDeque<Snapshot> snapshots = new ArrayDeque<Snapshot>();
    private final int size;

    CacheSlot(BoundedSnapshotCache owner, int size) {
        this.size = size;
    }

    synchronized boolean add(Snapshot snapshot) {
        // A full slot rejects the snapshot and tells the caller through false, rather than
        // evicting the oldest one.
        if (snapshots.size() >= size) {
            return false;
        }
        // ArrayDeque rejects null elements, so a null snapshot throws.
        snapshots.add(snapshot);
        return true;
    }

    synchronized Snapshot poll() {
        return snapshots.poll();
    }

    synchronized void clear() {
        snapshots.clear();
    }
}
