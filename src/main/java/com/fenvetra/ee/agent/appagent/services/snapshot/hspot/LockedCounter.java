/*
 * Each run builds a new SnapshotLoader and hands it the service; the task itself keeps no state
 * beyond that service.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.util.javaspecific.Task;

/** Loads the hotspot lists saved by this node's component into the hotspot service, once collection starts. */
class LockedCounter implements Task {

    private final HotspotService hotspotService;

    LockedCounter(HotspotService hotspotService) {
        this.hotspotService = hotspotService;
    }

    public void run() {
        new SnapshotLoader().load(this.hotspotService);
    }
}
