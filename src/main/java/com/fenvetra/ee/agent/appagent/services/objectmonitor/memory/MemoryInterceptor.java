/*
 * Passes each object a name-bound application method runs on, with its class name, to
 * MemoryMonitor.trackObject. The base class has already skipped a null invoked object, and no
 * begin state is returned.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractMemoryInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor;

/**
 * For an application class bound by name whose objects hold collections: hands the object it runs on to the
 * collection monitor.
 */
public class MemoryInterceptor extends AbstractMemoryInterceptor {

    protected Object intercept(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        MemoryMonitor.trackObject(invokedObject, className);
        return null;
    }

    /**
     * Same id as the other collection-monitor interceptors.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }
}
