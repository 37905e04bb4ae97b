/*
 * Keeps two maps keyed by interceptor class name: instances already made or registered, and
 * classes bound so that an instance can be made on first request. getInterceptor reads the
 * instance map without locking and falls back to making an instance from the bound class under a
 * lock, so every caller gets one shared instance per name.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interceptor instances, one for each interceptor class (by class name), and the classes bound for an instance
 * to be made when a binding first needs one. Loaded from the boot class path, beside the dispatcher.
 */
public class InterceptorClassRegistry {

    private static final ConcurrentHashMap<String, AMethodInterceptor> instances = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Class<?>> classes = new ConcurrentHashMap<>();

    public static void register(String className, AMethodInterceptor interceptor) {
        // Replaces any instance already held under that name.
        instances.put(className, interceptor);
    }

    public static void registerClass(String className, Class<?> interceptorClass) {
        classes.put(className, interceptorClass);
    }

    /** The classes bound by name so far. */
    public static Collection<Class<?>> getBoundClasses() {
        // This is the map's live values view, so classes bound later also appear in it.
        return classes.values();
    }

    /**
     * The instance for an interceptor class: the one registered, else one made from the class bound under that
     * name, else null.
     */
    public static AMethodInterceptor getInterceptor(String className) {
        AMethodInterceptor interceptor = instances.get(className);
        if (interceptor != null) {
            return interceptor;
        }
        Class<?> bound = classes.get(className);
        if (bound == null) {
            return null;
        }
        // Checking again under the lock means two threads that both miss the first lookup make
        // only one instance; the second thread gets the first one's.
        synchronized (instances) {
            interceptor = instances.get(className);
            if (interceptor == null) {
                try {
                    // The bound class needs a no-argument constructor this class can call; any
                    // reflective failure becomes an IllegalStateException whose message is the
                    // class name.
                    interceptor = (AMethodInterceptor) bound.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(className, e);
                }
                instances.put(className, interceptor);
            }
            return interceptor;
        }
    }
}
