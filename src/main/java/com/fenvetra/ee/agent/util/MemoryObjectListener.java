/*
 * Single-method callback that receives each cached object together with the class and method names
 * given for it.
 */
package com.fenvetra.ee.agent.util;

/**
 * Told of each object a monitored cache holds, with the class and method that put it there.
 */
public interface MemoryObjectListener {

    void reportCacheObject(Object object, String className, String methodName);
}
