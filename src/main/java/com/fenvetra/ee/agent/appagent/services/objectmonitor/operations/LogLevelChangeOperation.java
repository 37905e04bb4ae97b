/*
 * Holds one temporary log level change, whose fields are all fixed at construction except the
 * cancelled flag. The flag is volatile, so a cancel on one thread is seen by a thread that checks
 * the operation later.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import org.apache.log4j.Level;

/**
 * An operation of the controller that changed a logger's level for a while: the logger, the level to give it back
 * when the operation's time is over, when it started and for how long, and whether it was cancelled.
 */
public class LogLevelChangeOperation {

    private final long operationId;
    private final String loggerName;
    private final Level level;
    private final long startTime;
    /**
     * Kept together with startTime, so a reader can tell when the change ends.
     */
    private final long duration;
    private volatile boolean cancelled;

    public LogLevelChangeOperation(long operationId, String loggerName, Level level, long startTime, long duration) {
        this.operationId = operationId;
        this.loggerName = loggerName;
        this.level = level;
        this.startTime = startTime;
        this.duration = duration;
    }

    /** The controller's id of the operation, -1 when it has none. */
    public long getOperationId() {
        return operationId;
    }

    public String getLoggerName() {
        return loggerName;
    }

    /** The level the logger gets back. */
    public Level getLevel() {
        return level;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public String toString() {
        return "log level change " + operationId + " of " + loggerName;
    }
}
