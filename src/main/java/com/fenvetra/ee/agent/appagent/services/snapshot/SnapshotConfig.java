/*
 * Process-wide snapshot tuning values kept in static volatile fields, so a change written by one
 * thread is seen by every sampling and building thread without locking; the class cannot be
 * instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Snapshot settings shared by the snapshot classes, read from the service's properties (SnapshotService).
 */
public final class SnapshotConfig {

    public static volatile int detailLevel = 10;
    public static volatile int detailCount = 5;
    /** The most samples queued for a call graph's builder. */
    public static volatile int snapshotDepth = 500;
    /** The most frames kept of a sampled stack (0: all). */
    public static volatile int callStackDepth = 0;
    public static volatile int callStackWidth = 50;
    public static volatile boolean asyncSnapshot = true;
    public static volatile int sampleIntervalSeconds = 120;
    /**
     * Kept beside sampleIntervalSeconds and equal to it here (120 s = 120000 ms); setting one
     * field does not update the other.
     */
    public static volatile int sampleIntervalMillis = 120000;
    public static volatile boolean extendedCapture;
    public static volatile int maxRetries = 3;
    /** How long (ms) a SQL exit call must take to count in the top summary stats. */
    public static volatile int sqlCallThresholdMs = 10;
    /** How long (ms) any other exit call must take to count in the top summary stats. */
    public static volatile int callThresholdMs = 10;
    /** How long after start (or after startup snapshots are switched on) every request takes one, ms. */
    public static volatile long startupWindow = 5 * 60 * 1000L;

    private SnapshotConfig() {
    }
}
