/*
 * Selects the factory method's return value as the cache to track; the base class does not track a
 * null return.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Bound to the method that returns a custom cache: its return value is the cache.
 */
public class MethodCacheInterceptor extends CacheObjectInterceptor {

    protected Object cacheObject(Object invokedObject, Object returnValue) {
        return returnValue;
    }
}
