/*
 * Gives the name used in metric paths for a business-transaction counter, which is its enum
 * constant's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricNode;

/**
 * The metric name under which a performance counter is reported.
 */
public final class MetricKeys {

    private MetricKeys() {
    }

    /**
     * Metric paths carry the exact constant name, so renaming a constant changes the path that is
     * reported.
     */
    public static String nameOf(BTPerformanceCounterType counterType) {
        return counterType.name();
    }

    /** The counter's name as the last segment of a metric path: the separator, then its name. */
    public static String suffixOf(BTPerformanceCounterType counterType) {
        return MetricNode.SEPARATOR + nameOf(counterType);
    }
}
