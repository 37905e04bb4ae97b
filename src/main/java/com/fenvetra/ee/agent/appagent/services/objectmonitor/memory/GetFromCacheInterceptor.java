package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Bound to the get methods of a custom cache.
 */
public class GetFromCacheInterceptor extends CacheAccessInterceptor {
}
