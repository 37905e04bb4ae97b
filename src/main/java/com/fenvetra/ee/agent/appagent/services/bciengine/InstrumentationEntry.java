/*
 * Records one woven method by its site id, class name, method name and descriptor, together with
 * the bindings behind it. Only the bindings can change after construction, and only through the
 * package-private setter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * One instrumented method (a site): the id that its woven calls pass to every interceptor, the method, and the
 * bindings that caused it to be woven, whose configuration handles the interceptors read.
 */
public class InstrumentationEntry {

    private final int siteId;
    private final String className;
    private final String methodName;
    private final String descriptor;
    /**
     * Volatile so that an array swapped in by setBindings is seen by other threads without a lock.
     */
    private volatile InterceptorBinding[] bindings;

    public InstrumentationEntry(int siteId, String className, String methodName, String descriptor,
                                InterceptorBinding[] bindings) {
        this.siteId = siteId;
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.bindings = bindings;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public InterceptorBinding[] getBindings() {
        // Returns a copy, so a caller that changes the returned array does not change the entry's
        // bindings.
        return bindings.clone();
    }

    void setBindings(InterceptorBinding[] bindings) {
        this.bindings = bindings;
    }
}
