/*
 * Hands each invoked map of a name-bound map class, with its class name, to
 * MemoryMonitor.trackReference, where CollectionInterceptor uses trackObject. The base class skips
 * null invoked objects.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * For a map class bound by name: hands the map it runs on to the collection monitor.
 */
public class CollectionEventInterceptor extends AbstractMemoryInterceptor {

    protected Object intercept(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        MemoryMonitor.trackReference(invokedObject, className);
        return null;
    }

    /**
     * Shares the COLLECTION_MONITOR id.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }
}
