/*
 * Single-slot holder for the transient discovery configuration. Null means no transient
 * configuration is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;

/**
 * The transient configuration a controller's transient operation sets for a while: the live business-transaction
 * discovery configuration the entry points name their transactions by while it is set.
 */
public class TransientConfigHolder {

    /**
     * Volatile, so a configuration set by one thread is seen by entry-point threads that read it
     * without a lock. Replacing it is a plain reference swap.
     */
    private volatile TransientBTDiscoveryConfig discoveryConfig;

    public TransientBTDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public void setDiscoveryConfig(TransientBTDiscoveryConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }
}
