/*
 * Supplies the two limits a call site's statistics are compared against.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The limits a call site's statistics are checked against (CallStats.isOverThreshold).
 */
public interface CallThreshold {

    long getMaxAverageTime();

    long getMaxErrors();
}
