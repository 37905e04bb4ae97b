/*
 * Tracks each object a woven capture constructor runs on, through MemoryMonitor.trackObject with
 * its class name, unless the global capture switch is off.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to the constructors of the collection classes while a capture runs (MemoryCollectionRules.startCapture):
 * hands each new collection to the capture's collector, which keeps those past the item limit.
 */
public class InstanceInterceptor extends AbstractMemoryInterceptor {

    protected Object intercept(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // disableCapture sets this switch. The bindings stay woven, but each call returns at once
        // until startCapture clears the switch again.
        if (FastInterceptorClassRegistryBoot.isDisableCollectionCaptureInstrumentation()) {
            return null;
        }
        MemoryMonitor.trackObject(invokedObject, className);
        return null;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.COLLECTION_MONITOR;
    }
}
