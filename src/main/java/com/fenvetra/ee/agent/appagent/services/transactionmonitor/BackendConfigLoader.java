/*
 * Holds the backend discovery configs of the latest configuration poll in one static volatile
 * array that is replaced whole on every set or reset, so a reader always gets one complete array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;

import java.util.Collection;

/**
 * The controller's backend discovery configs of the last configuration poll that carried them (the custom exit
 * points' backend configs): empty before any came.
 */
public final class BackendConfigLoader {

    private static volatile BackendDiscoveryConfig[] configs = new BackendDiscoveryConfig[0];

    private BackendConfigLoader() {
    }

    /**
     * Returns the shared array itself, not a copy, so callers must not write into it.
     */
    public static BackendDiscoveryConfig[] getBackendDiscoveryConfigs() {
        return configs;
    }

    static void setBackendDiscoveryConfigs(Collection<BackendDiscoveryConfig> received) {
        // Copies the collection into a new array of its size; an empty collection gives an empty
        // array, and the collection must not be null.
        configs = received.toArray(new BackendDiscoveryConfig[received.size()]);
    }

    /** Forgets the configs received (the monitor was disabled at run time). */
    static void reset() {
        configs = new BackendDiscoveryConfig[0];
    }
}
