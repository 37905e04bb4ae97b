/*
 * Two set operations on object ids, each reporting whether membership actually changed.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Keeps the ids of the tracked objects whose size is growing (ObjectMonitorTask): track() when one starts
 * growing, untrack() when it is stable again; each returns whether the set changed.
 */
public interface ObjectTracker {
    boolean track(long id);

    boolean untrack(long id);
}
