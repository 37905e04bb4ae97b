/*
 * Closes a tracker's capture window once. It swaps the tracker's current TrackerState for a fresh
 * one and appends the closed state to the watched list that ExpiryTask scans. It then marks the
 * tracker started so those scans begin.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.Task;

import java.util.List;

/**
 * Runs once, when a tracker's capture window ends: the captured collections are kept in the watched list and
 * checked for growth from now on; a new window starts.
 */
class ExpiryCheckTask implements Task {

    private final CollectionTracker tracker;

    ExpiryCheckTask(CollectionTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        TrackerState closed = (TrackerState) CollectionTracker.getStateRef(tracker).get();
        // compareAndSet lets only one run replace a given state; a null state or a lost race ends
        // the run with no change.
        if (closed == null || !CollectionTracker.getStateRef(tracker).compareAndSet(closed, new TrackerState(tracker))) {
            return;
        }
        List<TrackerState> watched = CollectionTracker.getEntries(tracker);
        // Locks the list itself, the same lock ExpiryTask holds while scanning it.
        synchronized (watched) {
            watched.add(closed);
        }
        // Set only after the closed state is in the list, so the first scan after this point
        // includes it.
        CollectionTracker.setStarted(tracker, true);
        CollectionTracker.getLogger(tracker).info("collection capture window closed with " + closed.size()
                + " collections; checking them for growth");
    }
}
