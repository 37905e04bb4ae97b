/*
 * Holds the global deep-size limit; it is volatile, so a change is seen by the next scan on any
 * thread.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * Limits of the object monitor's scans: at most limit objects are visited when an object's deep size is measured.
 */
public final class ObjectOperations {

    public static volatile int limit = 100000;

    private ObjectOperations() {
    }
}
