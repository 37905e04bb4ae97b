/*
 * Keeps one template estimator for memory scans: the setters tune its limits, and each scan works
 * on a copy, so settings changed mid-scan apply only to later scans.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

/**
 * Sets up the memory scans of monitored objects: one size estimator holds the limits and class filters, and each
 * scan gets its own calculator with those settings. Results go to the memory log file when one is given; the
 * summaries of tracked objects reach the summary listener through the tracking task, not through scans.
 */
public class MemoryCalculator {
    private final ObjectSizeCalculator sizeEstimator;

    public MemoryCalculator(Instrumentation instrumentation, AgentLogger logger, MemoryCalculatorFactory.CalculatorType type,
            MemoryLogFile memoryLog, ObjectSummaryListener summaryListener) {
        // Every type but SHALLOW gives a deep estimator that walks the objects it can reach;
        // SHALLOW measures the object alone.
        this.sizeEstimator = new ObjectSizeCalculator(instrumentation, logger,
                type != MemoryCalculatorFactory.CalculatorType.SHALLOW, memoryLog);
    }

    public ObjectSizeCalculator getSizeEstimator() {
        return sizeEstimator;
    }

    /** A calculator for one scan, with the estimator's current settings. */
    public ObjectSizeCalculator createCalculator() {
        // The copy has its own limit fields, so later changes to this estimator leave a running
        // scan as it is.
        return sizeEstimator.copy();
    }

    public void setCountLimit(int maxObjects) {
        sizeEstimator.setTrackingLimit(maxObjects);
    }

    /**
     * The int is widened to the estimator's long byte limit.
     */
    public void setSizeLimit(int maxBytes) {
        sizeEstimator.setSizeLimit(maxBytes);
    }
}
