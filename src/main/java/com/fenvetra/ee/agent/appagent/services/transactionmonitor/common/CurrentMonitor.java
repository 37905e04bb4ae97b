/*
 * Holds process-wide settings in static volatile fields, so a write on one thread is seen by all
 * the others without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** The limits of the object monitor's tracking, as its service's properties set them. */
public final class CurrentMonitor {

    /** How many collections are tracked at most. */
    public static volatile int collectionLimit = 1000;
    /** How many tracked objects are held at most. */
    public static volatile int entityLimit = 1000;
    /**
     * Tracking starts switched on.
     */
    public static volatile boolean trackingEnabled = true;

    private CurrentMonitor() {
    }
}
