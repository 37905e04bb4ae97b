/*
 * Names the six counters of an information point: call and error rates and counts, response time
 * and CPU.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The counters an information point reports.
 */
public enum InfoPointPerformanceCounterType {
    CALLS_PER_MIN,
    NUMBER_OF_CALLS,
    AVERAGE_RESPONSE_TIME,
    ERRORS_PER_MIN,
    NUMBER_OF_ERRORS,
    AVERAGE_CPU_USED
}
