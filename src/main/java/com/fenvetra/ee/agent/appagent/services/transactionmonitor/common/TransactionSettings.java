/*
 * Holds two mutable flags, stall monitoring (on by default) and markers (off by default), plus the
 * fixed metric scope "bt".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The monitor's defaults that every business transaction it registers starts with.
 */
public class TransactionSettings {

    /**
     * Volatile, so a setter call on one thread is seen by registrations on others.
     */
    private volatile boolean stallMonitoringEnabled = true;
    private volatile boolean markerEnabled;

    /** The scope (the first segment of the metric path) a business transaction's metrics are registered under. */
    private static final String SCOPE = "bt";

    public String getScope() {
        return SCOPE;
    }

    public boolean isStallMonitoringEnabled() {
        return stallMonitoringEnabled;
    }

    public void setStallMonitoringEnabled(boolean stallMonitoringEnabled) {
        this.stallMonitoringEnabled = stallMonitoringEnabled;
    }

    public boolean isMarkerEnabled() {
        return markerEnabled;
    }

    public void setMarkerEnabled(boolean markerEnabled) {
        this.markerEnabled = markerEnabled;
    }
}
