package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;

public class BTRequestThresholds {

    private StallConfiguration stallConfig;
    private int startingNodeSlowThreshold;

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public int getStartingNodeSlowThreshold() {
        return startingNodeSlowThreshold;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }
}
