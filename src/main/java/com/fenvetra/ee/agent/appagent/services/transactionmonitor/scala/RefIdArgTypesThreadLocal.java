/*
 * Gives each thread its own two-slot array of parameter types: String first, then a slot set
 * later.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * This thread's parameter types for the decorator builder's two-argument call (Akka220RemoteProtocolInterceptor):
 * a name, then the decoder, which the interceptor sets for each call.
 */
class RefIdArgTypesThreadLocal extends ThreadLocal<Class<?>[]> {
    @Override
    protected Class<?>[] initialValue() {
        // The second slot stays null until the caller stores a type in it.
        return new Class<?>[]{String.class, null};
    }
}
