/*
 * Mutable, reusable record filled while a result set is read. Setters record the origin and
 * timestamp, while addIterationTime and incrementRowCount accumulate totals. clear resets every
 * field so the pool can hand the record out again. getComponentId and getDetailString both rely on
 * the exit call when one is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The iteration of one result set: where it came from (the statement's snapshot exit call, or the calling
 * class and method), the time spent in next() and the rows read. Pooled by {@link JdbcCallRecordPool}.
 */
public class JdbcCallRecord {
    private String callingClass;
    private String callingMethod;
    private SnapshotExitCall exitCall;
    private SnapshotExitCall snapshotExitCall;
    private long timestamp;
    private long iterationTime;
    private int rowCount;
    private boolean reported;

    public void setCallingClass(String callingClass) {
        this.callingClass = callingClass;
    }

    public void setCallingMethod(String callingMethod) {
        this.callingMethod = callingMethod;
    }

    /** The snapshot exit call of the statement that returned the result set. */
    public void setExitCall(SnapshotExitCall exitCall) {
        this.exitCall = exitCall;
    }

    public SnapshotExitCall getExitCall() {
        return exitCall;
    }

    /** The exit call reported for a slow iteration. */
    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        this.snapshotExitCall = snapshotExitCall;
    }

    public SnapshotExitCall getSnapshotExitCall() {
        return snapshotExitCall;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Takes an int but sums into a long, so the total can grow past the int range.
     */
    public void addIterationTime(int millis) {
        iterationTime += millis;
    }

    public long getIterationTime() {
        return iterationTime;
    }

    public void incrementRowCount() {
        rowCount++;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getComponentId() {
        // Null when no exit call was set; unlike getDetailString, there is no fallback here.
        return exitCall != null ? exitCall.getToComponentId() : null;
    }

    public String getDetailString() {
        if (exitCall != null) {
            return exitCall.getDetailString();
        }
        // With no exit call, class a.B and method run give "a.B.run"; names that were never set
        // print as "null".
        return callingClass + "." + callingMethod;
    }

    /**
     * Returns every field to its default, so a reused record carries nothing over from its
     * previous result set.
     */
    void clear() {
        callingClass = null;
        callingMethod = null;
        exitCall = null;
        snapshotExitCall = null;
        timestamp = 0L;
        iterationTime = 0L;
        rowCount = 0;
        reported = false;
    }
}
