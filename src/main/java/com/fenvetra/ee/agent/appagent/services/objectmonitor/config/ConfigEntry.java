/*
 * Immutable value object for one registered configuration; its two flags are exposed only as a
 * single combined check.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

/**
 * A controller configuration registered with ThresholdConfig under its id: whether it is enabled (for the
 * interception of the cache and for its memory scans), what it is for, and the configuration itself.
 */
public class ConfigEntry {

    private final long id;
    private final boolean enabled;
    private final boolean scanEnabled;
    private final ConfigurationInfo.Type type;
    /**
     * ThresholdConfig reads the cache object through this configuration, so it must not be null
     * when the entry is registered.
     */
    private final CustomCacheConfiguration cacheConfiguration;

    public ConfigEntry(long id, boolean enabled, boolean scanEnabled, ConfigurationInfo.Type type,
                       CustomCacheConfiguration cacheConfiguration) {
        this.id = id;
        this.enabled = enabled;
        this.scanEnabled = scanEnabled;
        this.type = type;
        this.cacheConfiguration = cacheConfiguration;
    }

    public long getId() {
        return id;
    }

    public boolean isEnabled() {
        // True only when both the interception flag and the scan flag are set; an entry enabled
        // for interception alone reads as disabled.
        return enabled && scanEnabled;
    }

    public ConfigurationInfo.Type getType() {
        return type;
    }

    public CustomCacheConfiguration getCacheConfiguration() {
        return cacheConfiguration;
    }
}
