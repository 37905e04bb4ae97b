/*
 * Hands each invoked object of a name-bound collection class, with its class name, to
 * MemoryMonitor.trackObject. The base class skips null invoked objects, and no begin state is
 * returned.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * For a collection class bound by name: hands the collection it runs on to the collection monitor.
 */
public class CollectionInterceptor extends AbstractMemoryInterceptor {

    protected Object intercept(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        MemoryMonitor.trackObject(invokedObject, className);
        return null;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }
}
