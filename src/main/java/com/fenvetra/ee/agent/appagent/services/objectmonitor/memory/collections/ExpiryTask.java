/*
 * Scans all watched tracker states while holding the watched list's lock, collecting newly grown
 * entries. It then appends them, under the pending list's lock, to the queue CollectionChecker
 * drains, and logs how many with the check number. Nothing happens until ExpiryCheckTask has
 * marked the tracker started.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.Task;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs every sample window of a tracker once checking has started: the watched collections that have grown over
 * CollectionLimits.lowerLimit samples in a row are flagged and queued for the checker (CollectionTracker.drain).
 */
class ExpiryTask implements Task {

    private final CollectionTracker tracker;

    /**
     * The second argument is not used.
     */
    ExpiryTask(CollectionTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    public void run() {
        if (!CollectionTracker.isStarted(tracker)) {
            return;
        }
        // The counter advances on every started run, even one that finds nothing, so the logged
        // check number counts scans.
        CollectionTracker.nextExpiryCount(tracker);
        List<CollectionEntry> found = new ArrayList<CollectionEntry>();
        List<TrackerState> watched = CollectionTracker.getEntries(tracker);
        synchronized (watched) {
            for (TrackerState state : watched) {
                // collectGrowing adds that state's qualifying entries to found.
                state.collectGrowing(found);
            }
        }
        // Runs with no new growth leave the queue untouched and log nothing.
        if (found.isEmpty()) {
            return;
        }
        LinkedList<CollectionEntry> pending = CollectionTracker.getPending(tracker);
        // found is filled before this lock is taken, so the watched and pending locks are never
        // held together.
        synchronized (pending) {
            pending.addAll(found);
        }
        CollectionTracker.getLogger(tracker).info(found.size() + " growing collections flagged (check "
                + CollectionTracker.getExpiryCount(tracker) + ")");
    }
}
