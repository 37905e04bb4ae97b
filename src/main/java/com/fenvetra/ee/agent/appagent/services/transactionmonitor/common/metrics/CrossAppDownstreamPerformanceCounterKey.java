/*
 * Holds only the enum naming which kind of cross-application call metric a key describes; the
 * enclosing class has no members of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The keys of the metrics of calls to another application (cross-app calls).
 */
public final class CrossAppDownstreamPerformanceCounterKey {

    /**
     * Private, so the class is never instantiated; only its nested enum is used.
     */
    private CrossAppDownstreamPerformanceCounterKey() {
    }

    /** Which metric of a cross-app call a key stands for. */
    public enum MetricType {
        /** All calls to other applications. */
        APP_SUMMARY_CROSS_APP,
        /** Calls to one component of another application. */
        APP_SUMMARY_FOR_COMPONENT,
        /** Asynchronous calls to a tier of another application, for the calling transaction. */
        BT_METRIC_FOR_UPSTREAM_BT_ASYNC,
        /** Synchronous calls that a transaction of another application served. */
        BT_METRIC_FOR_DOWNSTREAM_BT_SYNC,
        /** Asynchronous calls that a transaction of another application served. */
        BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC
    }
}
