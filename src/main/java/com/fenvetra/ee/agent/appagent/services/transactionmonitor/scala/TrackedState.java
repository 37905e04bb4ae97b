/*
 * Wraps another interceptor's state object so it can be carried from the start of a call to its
 * end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** The begin state of AkkaActorConsumerInterceptor: the state its POJO entry point delegate gets back at the end. */
final class TrackedState {
    /**
     * Handed back unchanged; the wrapper adds no state of its own.
     */
    final Object delegateState;

    TrackedState(Object delegateState) {
        this.delegateState = delegateState;
    }
}
