/*
 * Holds only an average response time threshold, which is read-only and null by default.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class SLA {

    private Threshold averageResponseTimeThreshold;

    public Threshold getAverageResponseTimeThreshold() {
        return averageResponseTimeThreshold;
    }
}
