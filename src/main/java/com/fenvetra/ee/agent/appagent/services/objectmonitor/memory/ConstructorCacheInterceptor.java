/*
 * Selects the invoked object, the instance the constructor just built, as the cache to track at
 * method end.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Bound to the constructor of a custom cache: the new object is the cache.
 */
public class ConstructorCacheInterceptor extends CacheObjectInterceptor {

    protected Object cacheObject(Object invokedObject, Object returnValue) {
        return invokedObject;
    }
}
