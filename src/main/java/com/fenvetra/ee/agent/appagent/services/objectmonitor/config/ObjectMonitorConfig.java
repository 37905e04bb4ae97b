/*
 * Process-wide static switches; every getter except the extended one also requires the master
 * switch, so turning the monitor off silences every feature while each feature flag keeps its own
 * value for when the monitor is turned back on.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

/**
 * The object monitor's switches, set from the service's properties (ObjectMonitorService.servicePropertyChanged)
 * and by the proxy: the monitor as a whole, collection leak monitoring, custom cache (memory structure) monitoring,
 * instance counting, and the tracking of objects held in watched fields.
 */
public final class ObjectMonitorConfig {

    /**
     * Only the master switch starts on; every feature starts off until it is set.
     */
    private static volatile boolean enabled = true;
    /**
     * Volatile, like the other switches, so a change made on one thread is seen by the next read
     * on any other thread.
     */
    private static volatile boolean monitoringEnabled;
    private static volatile boolean collectionMonitoringEnabled;
    private static volatile boolean instanceCountEnabled;
    private static volatile boolean fieldTrackingEnabled;
    private static volatile boolean extendedTrackingEnabled;

    private ObjectMonitorConfig() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** Collection leak monitoring. */
    public static boolean isMonitoringEnabled() {
        // With setMonitoringEnabled(true) and setEnabled(false), this still returns false.
        return enabled && monitoringEnabled;
    }

    public static void setMonitoringEnabled(boolean value) {
        monitoringEnabled = value;
    }

    /** Custom cache (memory structure) monitoring. */
    public static boolean isCollectionMonitoringEnabled() {
        return enabled && collectionMonitoringEnabled;
    }

    public static void setCollectionMonitoringEnabled(boolean value) {
        collectionMonitoringEnabled = value;
    }

    public static boolean isInstanceCountEnabled() {
        return enabled && instanceCountEnabled;
    }

    public static void setInstanceCountEnabled(boolean value) {
        instanceCountEnabled = value;
    }

    /** Tracking of the objects held in watched fields. */
    public static boolean isFieldTrackingEnabled() {
        return enabled && fieldTrackingEnabled;
    }

    public static void setFieldTrackingEnabled(boolean value) {
        fieldTrackingEnabled = value;
    }

    /** Tracked objects are also sized in depth when scanned. */
    public static boolean isExtendedTrackingEnabled() {
        // Not gated by the master switch, unlike the other getters.
        return extendedTrackingEnabled;
    }

    public static void setExtendedTrackingEnabled(boolean value) {
        extendedTrackingEnabled = value;
    }
}
