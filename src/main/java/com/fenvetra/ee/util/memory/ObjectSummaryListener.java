/*
 * Receives a MemoryDetails when an object starts being tracked.
 */
package com.fenvetra.ee.util.memory;

/** Takes the details of each object that memory monitoring starts to track. */
public interface ObjectSummaryListener {
    void reportObjectSummary(MemoryDetails details);
}
