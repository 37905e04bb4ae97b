/*
 * Single-method callback for a woven method that its binding's interceptor reached, so a lambda
 * can implement it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Told of a woven method that a binding's interceptor reached: the binding, the class path of the method, the method
 * and the depth of the call stack at that point.
 */
public interface InstrumentationListener {

    void recordMethod(InterceptorBinding interceptor, String path, MethodDescriptor method, int stackDepth);
}
