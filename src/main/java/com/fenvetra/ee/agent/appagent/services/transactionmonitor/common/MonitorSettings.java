package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A limit on how many requests get a kind of treatment (a snapshot, a diagnostic session, an error report): how
 * many may run at once and how many per time window.
 */
public interface MonitorSettings {

    /** Whether as many requests as may run at once are running. */
    boolean isFull();

    /** Takes a place for a request at that time; false when the limit is reached. */
    boolean tryAcquire(long currentTime);

    /** Whether the limit holds requests back at that time. */
    boolean isAvailable(long time);
}
