/*
 * Holds only an array of CustomCacheConfiguration entries, which is null when unset, so readers
 * must check it before looping.
 */
package com.fenvetra.ee.controller.api.dto.memory;

/**
 * The memory monitoring configuration of a node: the custom caches it watches.
 */
public class MemoryConfiguration {

    private CustomCacheConfiguration[] customCacheConfigurations;

    public CustomCacheConfiguration[] getCustomCacheConfigurations() {
        return customCacheConfigurations;
    }
}
