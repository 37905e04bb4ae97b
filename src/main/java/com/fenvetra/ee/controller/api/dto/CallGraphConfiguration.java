/*
 * Call graph settings: included and excluded package arrays, a minimum JDBC call duration and a
 * sampling interval, both in milliseconds, and hotspot and raw-SQL flags. rawSQL is the only field
 * with a setter, so it alone can be changed through this class after creation.
 */
package com.fenvetra.ee.controller.api.dto;

public class CallGraphConfiguration {

    private boolean rawSQL;
    private String[] excludedPackages;
    private String[] includedPackages;
    private int minDurationForJDBCCallsInMilliSeconds;
    private int samplingRateInMilliSeconds;
    private boolean hotspotsEnabled;

    /**
     * Both package arrays are returned as held, so a caller that edits one changes this
     * configuration's own array.
     */
    public String[] getExcludedPackages() {
        return excludedPackages;
    }

    public String[] getIncludedPackages() {
        return includedPackages;
    }

    public int getMinDurationForJDBCCallsInMilliSeconds() {
        return minDurationForJDBCCallsInMilliSeconds;
    }

    public int getSamplingRateInMilliSeconds() {
        return samplingRateInMilliSeconds;
    }

    public boolean isHotspotsEnabled() {
        return hotspotsEnabled;
    }

    public boolean isRawSQL() {
        return rawSQL;
    }

    public void setRawSQL(boolean rawSQL) {
        this.rawSQL = rawSQL;
    }
}
