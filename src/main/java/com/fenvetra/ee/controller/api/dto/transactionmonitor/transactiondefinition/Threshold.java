/*
 * A read-only holder of three int threshold values. It declares only getters, so a new instance
 * reports 0 for each.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * A threshold the controller sets for a business transaction: its warning and critical values (milliseconds) and,
 * for a threshold given relative to the usual response time, the percentage.
 */
public class Threshold {

    /**
     * The values are millisecond counts held in an int, so the largest one is about 24.8 days
     * (2^31 - 1 ms).
     */
    private int warningThreshold;
    private int criticalThreshold;
    private int percentageThreshold;

    public int getWarningThreshold() {
        return warningThreshold;
    }

    public int getCriticalThreshold() {
        return criticalThreshold;
    }

    public int getPercentageThreshold() {
        return percentageThreshold;
    }
}
