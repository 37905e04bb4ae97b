/*
 * Describes one wait on a lock: the lock's name, the thread that owned it, the class, method and
 * line it is tied to, and its start and end times.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ContentionInfo {

    private String className;
    /**
     * The wait lasts endTime minus startTime, so 1500 and 1620 give 120. Nothing here checks that
     * the end comes after the start.
     */
    private long endTime;
    private int lineNumber;
    private String lockName;
    private String methodName;
    private long startTime;
    private String threadOwner;

    public long getEndTime() {
        return endTime;
    }

    public String getLockName() {
        return lockName;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getThreadOwner() {
        return threadOwner;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setThreadOwner(String threadOwner) {
        this.threadOwner = threadOwner;
    }
}
