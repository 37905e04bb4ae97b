/*
 * Ends one CollectionTracker's tracking through its static accessors in a fixed order: mark it
 * stopped, cancel its sample and expiry handles with false, then empty its watched entries and
 * mark it finished, logging the configured retention minutes.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.Task;

import java.util.List;

/**
 * Runs once, when a tracker's retention time is over: sampling and checking stop, the watched collections are
 * released; what is still queued can be drained.
 */
class RetentionTask implements Task {

    private final CollectionTracker tracker;

    RetentionTask(CollectionTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        CollectionTracker.setStopped(tracker, true);
        CollectionTracker.getSampleHandle(tracker).cancel(false);
        CollectionTracker.getExpiryHandle(tracker).cancel(false);
        List<TrackerState> watched = CollectionTracker.getEntries(tracker);
        // The list is cleared under its own monitor, so other code touching these entries must
        // lock the same list.
        synchronized (watched) {
            watched.clear();
        }
        // Finished is set only after the entries are already cleared.
        CollectionTracker.setFinished(tracker, true);
        CollectionTracker.getLogger(tracker).info("collection tracking ended after "
                + CollectionTracker.getRetentionMinutes(tracker) + " minutes of checks");
    }
}
