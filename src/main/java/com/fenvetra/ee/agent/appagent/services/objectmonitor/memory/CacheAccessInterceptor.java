/*
 * Lets every call on a cache's get or put method report the cache instance and its call site to
 * the controller's cache registry.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractMemoryInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Base of the interceptors bound to a custom cache's get and put methods: the cache object they run on is handed
 * to the cache registry, which binds the methods of its class for the cache's configuration.
 */
abstract class CacheAccessInterceptor extends AbstractMemoryInterceptor {

    protected Object intercept(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // Before the object monitor has a controller, calls pass through without registering
        // anything; the return value is always null.
        if (ObjectMonitorService.getMonitorController() != null) {
            ObjectMonitorService.getMonitorController().getCacheRegistry().register(invokedObject, siteId);
        }
        return null;
    }

    public int getInterceptorId() {
        // All such interceptors share the collection monitor's id.
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }
}
