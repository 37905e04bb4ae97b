/*
 * Captures, at construction, the current values of the snapshot limits held in static fields of
 * SnapshotService and SnapshotConfig, and restore writes those same values back. It must be
 * constructed before the limits are changed. restore overwrites every one of them, including any
 * value changed for another reason in the meantime, and calling it again gives the same result.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The snapshot limits in force before restricted mode replaced them (SnapshotService.enterRestrictedMode);
 * restore() puts them back.
 */
class SettingsOverride {

    int queueCapacity = SnapshotService.queueCapacity;
    /**
     * These three caches are held in containers read with get and set, unlike the plain static
     * ints around them.
     */
    int pageCache = SnapshotService.pageCache.get();
    int entryCache = SnapshotService.entryCache.get();
    int errorCache = SnapshotService.errorCache.get();
    int loadThreshold = SnapshotService.loadThreshold;
    int sampleCount = SnapshotService.sampleCount;
    int flushLimit = SnapshotService.flushLimit;
    int pageLimit = SnapshotService.pageLimit;
    int exitCallLimit = SnapshotService.exitCallLimit;
    int pendingLimit = SnapshotService.pendingLimit;
    int timeoutMs = SnapshotService.timeoutMs;
    int detailLevel = SnapshotConfig.detailLevel;

    void restore() {
        SnapshotService.queueCapacity = queueCapacity;
        SnapshotService.pageCache.set(pageCache);
        SnapshotService.entryCache.set(entryCache);
        SnapshotService.errorCache.set(errorCache);
        SnapshotService.loadThreshold = loadThreshold;
        SnapshotService.sampleCount = sampleCount;
        SnapshotService.flushLimit = flushLimit;
        SnapshotService.pageLimit = pageLimit;
        SnapshotService.exitCallLimit = exitCallLimit;
        SnapshotService.pendingLimit = pendingLimit;
        SnapshotService.timeoutMs = timeoutMs;
        SnapshotConfig.detailLevel = detailLevel;
    }
}
