/*
 * Adds a start time, kept as a string exactly as it was set and null until setStartTime is called,
 * to what ResultWrapper holds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A thread's cross-application context: set while an entry that came from another application runs, it wraps the
 * entry's state (so the end call clears it) and carries the business transaction's start time.
 */
public class CrossAppContext extends ResultWrapper {

    private String startTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
