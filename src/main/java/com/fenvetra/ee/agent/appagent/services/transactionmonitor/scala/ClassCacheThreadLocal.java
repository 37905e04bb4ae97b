/*
 * Gives each thread its own cache, so lookups need no lock, but each thread loads and caches a
 * class separately.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** This thread's cache of the Akka classes loaded by name, per class loader (Akka220RemoteProtocolInterceptor, Akka210RemoteProtocolTransactionDecorator). */
class ClassCacheThreadLocal extends ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> {
    @Override
    protected Map<ClassLoader, Map<String, WeakReference<Class<?>>>> initialValue() {
        // Weak loader keys let an unused class loader be collected. Classes are held by weak
        // references because a class reaches its loader.
        return new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>();
    }
}
