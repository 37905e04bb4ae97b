/*
 * Gives each thread its own two-slot argument array, paired with the parameter types array and
 * reused on that thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * This thread's arguments for the decorator builder's two-argument call (Akka220RemoteProtocolInterceptor): a name
 * (empty: the tree's literals are hidden), then the decoder, which the interceptor sets for each call.
 */
class RefIdArgValuesThreadLocal extends ThreadLocal<Object[]> {
    @Override
    protected Object[] initialValue() {
        // The second slot is null until the caller stores the per-call value.
        return new Object[]{"", null};
    }
}
