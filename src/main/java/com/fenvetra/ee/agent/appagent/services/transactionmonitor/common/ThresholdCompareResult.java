/*
 * Holds only the Result enum; the private constructor prevents instances of the holder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How a transaction's time compares with its business transaction's thresholds.
 */
public final class ThresholdCompareResult {

    private ThresholdCompareResult() {
    }

    public enum Result {
        BELOW_THRESHOLD, SLOW, EXTREMELY_SLOW, STALL, ABANDONED
    }
}
