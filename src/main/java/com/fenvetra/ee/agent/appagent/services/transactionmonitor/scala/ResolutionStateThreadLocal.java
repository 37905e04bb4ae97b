/*
 * Holds one Integer state per thread; every thread starts at ExitCallNameCache.STATE_UNRESOLVED
 * until other code stores a result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** This thread's result of resolving the Akka message classes (ExitCallNameCache.resolveState); unresolved at first. */
class ResolutionStateThreadLocal extends ThreadLocal<Integer> {
    @Override
    protected Integer initialValue() {
        return ExitCallNameCache.STATE_UNRESOLVED;
    }
}
