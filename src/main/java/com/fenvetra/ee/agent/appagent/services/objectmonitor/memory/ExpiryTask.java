/*
 * One-shot task that ends a MemoryMonitor capture, logging how many collections were tracked.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.util.javaspecific.Task;

/**
 * Runs once when a collection capture's time is over (MemoryMonitor.start): ends the capture.
 */
class ExpiryTask implements Task {

    private final MemoryMonitor owner;

    /**
     * The marker is not kept; only this package can name its type.
     */
    ExpiryTask(MemoryMonitor owner, TaskAccessMarker marker) {
        this.owner = owner;
    }

    public void run() {
        // Skipping a stopped monitor keeps a capture that already ended from being finished a
        // second time.
        if (MemoryMonitor.isStopped(owner)) {
            return;
        }
        owner.finish(MemoryMonitor.getTrackedCount(owner) + " collections captured");
    }
}
