/*
 * Passes the object a bound method runs on to MemoryMonitor.trackObject, ignoring the class name,
 * method name, arguments and site id, and reports the collection monitor's id from the fast
 * interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to the growing method of the primary collection classes while collection monitoring runs
 * (MemoryCollectionRules.start): hands the collection it runs on to the collection monitor.
 */
public class PrimaryInterceptor extends AbstractMemoryInterceptor {

    protected Object intercept(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        MemoryMonitor.trackObject(invokedObject);
        return null;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }
}
