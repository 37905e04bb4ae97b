/*
 * Forwards each call on an intercepted map's growing method to MemoryMonitor.trackReference, so
 * the map enters collection tracking. It registers under the collection monitor's interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to the growing method of the secondary (map) classes while collection monitoring runs: hands the map it
 * runs on to the collection monitor.
 */
public class SecondaryInterceptor extends AbstractMemoryInterceptor {

    protected Object intercept(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        MemoryMonitor.trackReference(invokedObject);
        // There is no begin state to hand back.
        return null;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }
}
