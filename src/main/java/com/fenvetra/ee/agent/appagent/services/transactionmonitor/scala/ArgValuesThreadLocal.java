/*
 * Gives each thread one reusable one-element array. A caller must set its element before each use,
 * because the last value stays in it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** This thread's argument array for the one-argument reflective calls of Akka220RemoteProtocolInterceptor and Akka210RemoteProtocolTransactionDecorator. */
class ArgValuesThreadLocal extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        return new Object[1];
    }
}
