/*
 * Holds one static setting and has no instances; the field is volatile, so a change made on one
 * thread is seen by the others.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * The log monitor's limits that the object monitor service sets from its properties.
 */
public final class LogMonitoringSettings {

    /** The most log entries the log monitor keeps and reports. */
    public static volatile int maxEntries = 20;

    private LogMonitoringSettings() {
    }
}
