/*
 * Exposes the one age tracker owned by EntryInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Gives the age tracker of the tracked objects (EntryInterceptor).
 */
public interface ObjectTrackingManager {
    EntryInterceptor.AgeTracker getAgeTracker();
}
