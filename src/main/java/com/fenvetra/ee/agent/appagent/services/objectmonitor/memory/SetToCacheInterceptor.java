package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Bound to the put methods of a custom cache.
 */
public class SetToCacheInterceptor extends CacheAccessInterceptor {
}
