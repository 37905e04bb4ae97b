package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class SLA {

    private int averageResponseTimeThreshold;

    public int getAverageResponseTimeThreshold() {
        return averageResponseTimeThreshold;
    }
}
