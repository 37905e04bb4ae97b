/*
 * Adds one named-gatherer binding to a caller's instrumentation session, placing
 * AkkaConsumerInterceptor on the actor's receive method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;

/**
 * The receiving side of an actor message handed on in the process (InterceptorRegistrar2's session, beside Play's
 * entry): AkkaConsumerInterceptor continues the sender's transaction from the correlation the message carries. The
 * Akka class and method are hidden names in the first commit: empty here, so the binding matches nothing (README).
 */
final class AdditionalMatchRules {

    private static final String ACTOR_CLASS = "";
    private static final String RECEIVE_METHOD = "";

    /**
     * Holds a static step only and is never instantiated.
     */
    private AdditionalMatchRules() {
    }

    static void register(InstrumentationSession session) {
        // Registers nothing else; the class and method names come straight from the two constants.
        InterceptorRegistrar.registerNamedGatherer(session, ACTOR_CLASS, RECEIVE_METHOD, AkkaConsumerInterceptor.class);
    }
}
