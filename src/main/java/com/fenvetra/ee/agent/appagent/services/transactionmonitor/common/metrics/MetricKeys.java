package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The metric name under which a performance counter is reported.
 */
public final class MetricKeys {

    private MetricKeys() {
    }

    public static String nameOf(BTPerformanceCounterType counterType) {
        return counterType.name();
    }
}
