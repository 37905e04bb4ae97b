/*
 * Declares a stoppable deadlock checker: detect runs a check on demand and returns the deadlocked
 * threads' ThreadInfo array, and stop ends it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.lang.management.ThreadInfo;

/**
 * A monitor of the JVM's threads that the instrumentation service creates: it checks for deadlocked threads on
 * its own schedule, or when asked, until stopped.
 */
public interface TransactionMonitor2 {

    /** Checks now; returns the deadlocked threads found, none if there are none. */
    ThreadInfo[] detect();

    void stop();
}
