/*
 * A per-thread flag that starts as Boolean.FALSE, so get() never returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** Whether an Akka marker message is being handled on this thread (AkkaMarkerInterceptor); off at first. */
class MarkerFlagThreadLocal extends ThreadLocal<Boolean> {
    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
