/*
 * Counter kinds covering response time and call or error rates, CPU, block, wait and async time,
 * custom averages and sums, object size and instance measures, disk and network bytes, and hotspot
 * counters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The kinds of performance counter a business transaction, an exit call or a monitored object reports.
 */
public enum BTPerformanceCounterType {
    AVERAGE_RESPONSE_TIME,
    AVERAGE_RESPONSE_TIME_IN_NANOS,
    CALLS_PER_MIN,
    ERRORS_PER_MIN,
    AVERAGE_CPU_USED,
    AVERAGE_BLOCK_TIME,
    AVERAGE_WAIT_TIME,
    AVERAGE_ASYNC_PROCESSING_TIME,
    CUSTOM_AVERAGE,
    CUSTOM_SUM,
    COLLECTION_SIZE,
    DEEP_SIZE,
    SHALLOW_SIZE,
    GROWTH_FACTOR,
    INSTANCE_COUNT,
    DISK_BYTES_READ,
    DISK_BYTES_WRITTEN,
    NETWORK_BYTES_READ,
    NETWORK_BYTES_WRITTEN,
    /**
     * The four HOTSPOT constants count hotspot calls and hotspot snapshots taken, dropped and
     * sent.
     */
    HOTSPOT_CALLCOUNT,
    HOTSPOT_SNAP_COUNT,
    HOTSPOT_SNAP_DROP_COUNT,
    HOTSPOT_SNAP_SENT_COUNT
}
