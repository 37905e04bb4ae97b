/*
 * Gives each thread one reusable one-element array, so the reflective lookups allocate no new
 * array per call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** This thread's parameter-type array for the one-argument reflective calls of Akka220RemoteProtocolInterceptor. */
class ArgTypesThreadLocal extends ThreadLocal<Class<?>[]> {
    @Override
    protected Class<?>[] initialValue() {
        return new Class<?>[1];
    }
}
