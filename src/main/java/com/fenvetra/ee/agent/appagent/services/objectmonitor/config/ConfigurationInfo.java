/*
 * Holds the enum of configuration kinds; the class itself cannot be instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

/**
 * What a configuration registered with ThresholdConfig is for.
 */
public final class ConfigurationInfo {

    public enum Type {
        /** A custom cache (memory structure) configuration of the controller. */
        MEMORY_STRUCTURE
    }

    private ConfigurationInfo() {
    }
}
