/*
 * Three readings come from garbage collection and the heap, and one flag lets instrumentation
 * decide whether a retransform should go ahead now.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.management.MemoryUsage;

/**
 * The JVM's garbage-collection and heap figures, as the JVM metrics collector last read them.
 */
public interface MetricsSource {

    long getCollectionCount();

    long getCollectionTime();

    MemoryUsage getHeapMemoryUsage();

    /** Whether the JVM's class memory has room for retransforming classes now. */
    boolean isPermGenAvailableForRetransform();
}
