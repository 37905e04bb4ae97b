/*
 * Holds, for one entry point type, the MatchPointDiscoveryConfig for service endpoints and an
 * enabled switch that defaults to false; all fields are read-only through getters.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;

public class ServiceEndpointMatchConfig {

    private MatchPointDiscoveryConfig discoveryConfig;
    private TransactionEntryPointType entryPointType;
    private boolean enabled;

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
