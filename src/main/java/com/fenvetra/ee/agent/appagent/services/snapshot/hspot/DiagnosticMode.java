/*
 * Holds the hotspot switches as static volatile fields that any thread reads without locking. The
 * two derived flags, enabled and active, change only through refresh, which setHotspotsEnabled
 * calls after storing its argument; writing collectAlways directly has no effect on
 * isTracingActive until refresh runs.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import org.apache.log4j.Logger;

/**
 * The switches of the hotspot (diagnostic) mode, shared by the snapshot service, the transaction monitor and the
 * hotspot interceptors: hotspots on or off as the controller's call-graph configuration says, whether every request
 * is traced, whether CPU time is taken instead of wall time, and the limits of the hotspot list's upkeep.
 */
public class DiagnosticMode {

    private static final Logger LOG = Logger.getLogger(DiagnosticMode.class);

    /** Hotspots as the controller's call-graph configuration asks. */
    public static volatile boolean hotspotsEnabled;
    /** Trace every request, not only those of tracked business transactions. */
    public static volatile boolean collectAlways;
    /**
     * Not read by refresh, so it changes neither enabled nor active.
     */
    public static volatile boolean cpuTimeEnabled;
    /** Hotspot collection is on (follows {@link #hotspotsEnabled}, see {@link #refresh()}). */
    public static volatile boolean enabled;
    /** Hotspot collection is on for every request. */
    public static volatile boolean active;
    /** Calls shorter than this (ms) are trimmed from a hotspot record. */
    public static volatile int trimThreshold = 10;
    /** How often the hotspot list is applied and saved (ms). */
    public static volatile long intervalMillis = 60000L;
    /** How many changes of the hotspot list make it applied and saved before the interval is over. */
    public static volatile int changeThreshold = 50;

    public static void setHotspotsEnabled(boolean hotspots) {
        hotspotsEnabled = hotspots;
        refresh();
    }

    /** Derives the mode from the switches. */
    public static void refresh() {
        enabled = hotspotsEnabled;
        // Both switches are needed: hotspots on with collectAlways off gives enabled true but
        // active false.
        active = enabled && collectAlways;
    }

    public static boolean isDiagnosticEnabled() {
        return enabled;
    }

    public static boolean isTracingActive() {
        return active;
    }

    /**
     * Follows the debug level of this class's log4j logger, not any of the switches above.
     */
    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }
}
