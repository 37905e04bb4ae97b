/*
 * Groups an application's call graph and end-user monitoring settings with its instrumentation
 * level, a last-modification timestamp and a snapshot quiet time after an SLA failure, counted in
 * minutes. All are read through getters. Nothing in the class sets a field, so unset object fields
 * read null and unset numbers read 0.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;

public class ApplicationConfiguration {

    private CallGraphConfiguration callGraphConfiguration;
    private EUMConfiguration eumConfiguration;
    private InstrumentationLevel instrumentationLevel;
    private long lastModificationTimestamp;
    private int snapshotQuietTimePostSLAFailureInMinutes;

    public CallGraphConfiguration getCallGraphConfiguration() {
        return callGraphConfiguration;
    }

    public EUMConfiguration getEumConfiguration() {
        return eumConfiguration;
    }

    public InstrumentationLevel getInstrumentationLevel() {
        return instrumentationLevel;
    }

    public long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public int getSnapshotQuietTimePostSLAFailureInMinutes() {
        return snapshotQuietTimePostSLAFailureInMinutes;
    }
}
