/*
 * Keeps one HotspotThreshold per method name of a single class and tells the owning service when a
 * new one is made.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/** The hotspot methods of one class, by method name. */
class MethodBucket {

    private final String className;
    private final HotspotService config;
    private final ConcurrentHashMap<String, HotspotThreshold> thresholds = new ConcurrentHashMap<String, HotspotThreshold>();

    MethodBucket(String className, HotspotService config) {
        this.className = className;
        this.config = config;
    }

    HotspotThreshold getOrCreateThreshold(String methodName) {
        HotspotThreshold threshold = this.thresholds.get(methodName);
        if (threshold == null) {
            // putIfAbsent followed by get makes racing callers share one instance; each caller
            // that missed still marks the service dirty, even the one whose instance was not kept.
            this.thresholds.putIfAbsent(methodName, new HotspotThreshold(this.className, methodName));
            threshold = this.thresholds.get(methodName);
            this.config.markDirty();
        }
        return threshold;
    }

    /**
     * Never creates or marks dirty; null for an unknown method.
     */
    HotspotThreshold findThreshold(String methodName) {
        return this.thresholds.get(methodName);
    }

    Collection<HotspotThreshold> getThresholds() {
        return this.thresholds.values();
    }
}
