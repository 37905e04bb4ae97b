/*
 * Bounded queue contract between snapshot producers and the batch sender.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayList;

/**
 * Where finished snapshots wait to be processed (their call graph built and uploaded) in batches.
 */
public interface SnapshotSink {

    /**
     * Returns false when the snapshot is not taken in.
     */
    boolean add(Snapshot snapshot);

    /**
     * Removes and returns up to maxCount waiting snapshots.
     */
    ArrayList<Snapshot> drain(int maxCount);

    boolean isFull();

    /** Drops every snapshot waiting. */
    void clear();

    /** Counts a snapshot that was purged (or rejected) in its transaction's metrics. */
    void recordMetrics(Snapshot snapshot, boolean purge);
}
