/*
 * Callback interface between the boot-loaded record and agent code: the record keeps a reference
 * to its collector, reads the trim threshold from it and sends interceptor errors to logError.
 */
package com.fenvetra.ee.agent.appagent.boot.hotspot;

/**
 * The agent's side of a thread's hotspot record: the collector that owns a {@link BootHotspotData}, starts each
 * transaction on it, turns it into a call graph and takes its errors.
 */
public interface INonBootHotspotData {

    BootHotspotData getBootHotspotData();

    void startTransaction(long threadId, String name, long txnStartTime, boolean tolerateCorruption,
            boolean collectCpu, boolean ignoreStackDepth, boolean useTimeSource);

    /** Counts the calls of the record's hotspots into their methods' statistics. */
    void updateHotspotStats();

    /** Calls shorter than this many milliseconds are dropped from the record, unless they have children. */
    int getTrimThreshold();

    void logError(Throwable e);
}
