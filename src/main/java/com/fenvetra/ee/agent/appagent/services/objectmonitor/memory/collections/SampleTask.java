/*
 * Runs one sampling pass for a CollectionTracker: it samples the current window's TrackerState,
 * then every closed window's state, then bumps the tracker's sample count. It reaches all tracker
 * state through CollectionTracker's static accessors. The running flag is held true for the whole
 * pass.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.Task;

import java.util.List;

/**
 * Runs every sample interval of a tracker: reads the size of every collection of the current capture window and of
 * the closed windows still watched.
 */
class SampleTask implements Task {

    private final CollectionTracker tracker;

    SampleTask(CollectionTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    /**
     * The running flag is cleared in the finally block, so it drops back to false after an early
     * return or an exception.
     */
    public void run() {
        CollectionTracker.setRunning(tracker, true);
        try {
            TrackerState current = (TrackerState) CollectionTracker.getStateRef(tracker).get();
            // With no current window nothing is sampled and the sample count is not incremented.
            if (current == null) {
                return;
            }
            current.sample();
            List<TrackerState> closed = CollectionTracker.getEntries(tracker);
            // The list of closed windows is iterated under its own monitor, so code that changes
            // the list must hold that lock too.
            synchronized (closed) {
                for (TrackerState state : closed) {
                    state.sample();
                }
            }
            // The count advances only after every window has been sampled.
            int count = CollectionTracker.incrementSampleCount(tracker);
            if (CollectionTracker.getLogger(tracker).isDebugEnabled()) {
                CollectionTracker.getLogger(tracker).debug("sample " + count + ": " + current.size()
                        + " collections in the capture window, " + closed.size() + " closed windows");
            }
        } finally {
            CollectionTracker.setRunning(tracker, false);
        }
    }
}
