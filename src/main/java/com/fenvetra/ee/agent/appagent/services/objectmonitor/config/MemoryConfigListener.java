/*
 * Acts on the poll response only: for each memory configuration among the updated objects it
 * updates the object store, then the monitor's custom caches, then restarts instance counting if
 * that is switched on.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryStructureMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountSupport;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;

import java.util.Map;

/**
 * Reads the memory configuration out of each configuration poll's response: the custom caches to watch go to
 * the memory structure monitor (and so to ThresholdConfig, which also gives the counted classes' thresholds),
 * the object store is told a configuration came; a running instance count starts again with the new thresholds.
 */
public class MemoryConfigListener implements ConfigListener {

    private final MemoryStructureMonitor monitor;
    private final InstanceCountSupport instanceCounts;
    private final ObjectMemoryMonitor2 store;

    public MemoryConfigListener(MemoryStructureMonitor monitor, InstanceCountSupport instanceCounts,
                                ObjectMemoryMonitor2 store) {
        this.monitor = monitor;
        this.instanceCounts = instanceCounts;
        this.store = store;
    }

    /** The object monitor adds nothing to the poll request. */
    public void applyRequestOptions(ConfigChangeEvent request) {
    }

    public void updateRules(ConfigChangeEvent response) {
        Map<?, ?> updated = response.getUpdatedConfigObjects();
        // A response with no updated objects leaves everything as it was.
        if (updated == null) {
            return;
        }
        // Values of other types are ignored; several memory configurations in one response are
        // applied one after another, and each one restarts the count.
        for (Object value : updated.values()) {
            if (value instanceof MemoryConfiguration) {
                MemoryConfiguration config = (MemoryConfiguration) value;
                store.applyConfiguration(config);
                CustomCacheConfiguration[] caches = config.getCustomCacheConfigurations();
                // A missing cache list is passed as an empty array, so the monitor never receives
                // null.
                monitor.updateConfigurations(caches != null ? caches : new CustomCacheConfiguration[0], false);
                if (ObjectMonitorConfig.isInstanceCountEnabled()) {
                    // Stopping before starting makes the count pick up the thresholds just
                    // registered; when counting is switched off, nothing is started.
                    instanceCounts.stopCounting();
                    instanceCounts.startCounting();
                }
            }
        }
    }
}
