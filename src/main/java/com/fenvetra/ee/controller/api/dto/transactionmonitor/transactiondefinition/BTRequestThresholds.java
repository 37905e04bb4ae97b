/*
 * Groups a stall configuration with the slow threshold for a request's starting node; only the
 * stall configuration has a setter, so the threshold stays null for instances built here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;

public class BTRequestThresholds {

    private StallConfiguration stallConfig;
    private Threshold startingNodeSlowThreshold;

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public Threshold getStartingNodeSlowThreshold() {
        return startingNodeSlowThreshold;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }
}
