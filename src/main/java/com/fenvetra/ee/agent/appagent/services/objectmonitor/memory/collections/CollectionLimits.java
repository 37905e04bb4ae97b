/*
 * Global thresholds held as mutable static volatile fields, so a value set on one thread is seen
 * on the next read elsewhere.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Limits of the collection leak rules: a tracked collection is flagged as growing once its size rose over
 * lowerLimit samples in a row; a capture window keeps at most upperLimit collections; a capture lasts at most
 * maxCapacity minutes.
 */
public final class CollectionLimits {

    /**
     * Compared with >= in CollectionEntry.flagIfGrowing.
     */
    public static volatile int lowerLimit = 3;
    public static volatile int upperLimit = 1000;
    public static volatile int maxCapacity = 60;

    private CollectionLimits() {
    }
}
