/*
 * Holds string constants used as path roots and metric names. ROOT and BUSINESS_TRANSACTION share
 * the value "bt", so either gives the same path root. The hotspot names contain spaces, which stay
 * as written when they are joined into a path.
 */
package com.fenvetra.proto;

/**
 * Roots and names of the agent's metric paths (this agent's own names, shared with the stand-in controller).
 */
public final class MetricConstants {

    /** The root of the transaction monitor's metric paths. */
    public static final String ROOT = "bt";
    public static final String BUSINESS_TRANSACTION = "bt";
    public static final String EXIT_POINT = "exitcalls";

    public static final String HOTSPOT_CALLCOUNT_METRIC = "hotspot calls";
    public static final String HOTSPOT_SNAP_COUNT_METRIC = "hotspot snapshots";
    public static final String HOTSPOT_SNAP_SENT_COUNT_METRIC = "hotspot snapshots sent";
    public static final String HOTSPOT_SNAP_DROP_COUNT_METRIC = "hotspot snapshots dropped";

    private MetricConstants() {
    }
}
