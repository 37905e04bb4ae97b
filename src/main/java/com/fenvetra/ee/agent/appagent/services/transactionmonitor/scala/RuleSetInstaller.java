/*
 * Adds two interceptor bindings to an instrumentation session the caller supplies. One goes
 * through InterceptorRegistrar for a sending method. The other is built here for a receiving
 * method and carries its own enabled exit-call config. The class holds no state, and neither
 * method begins or commits the session, so that order is up to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * The Akka rules MatchPointRegistrar installs into its session beside its own: the sending side of an actor message
 * handed on in the process (the producer interceptor puts the transaction's correlation into the message; the
 * receiving side is AdditionalMatchRules'), and Akka 2.1's incoming remote message, read by the same correlation
 * interceptor as 2.2's (it resolves either version's classes, ExitCallNameCache.resolveState). The Akka classes and
 * methods they match are hidden names in the first commit, like MatchPointRegistrar's, so they are empty here and
 * the bindings match nothing (README).
 */
final class RuleSetInstaller {

    private static final String ACTOR_CLASS = "";
    private static final String SEND_METHOD = "";
    private static final String REMOTE_RECEIVE_CLASS = "";
    private static final String REMOTE_RECEIVE_METHOD = "";

    private RuleSetInstaller() {
    }

    static void installInitialRules(InstrumentationSession session) {
        // The binding's details, including any config, are left to
        // InterceptorRegistrar.registerGatherer.
        InterceptorRegistrar.registerGatherer(session, ACTOR_CLASS, SEND_METHOD, ActivityProducerInProcessCorrelationInterceptor.class);
    }

    static void installBootstrapRules(InstrumentationSession session) {
        // The receiving method is matched by exact name on the exact class.
        MethodMatchRule rule = new MethodMatchRule(REMOTE_RECEIVE_CLASS, new StringMatch(StringMatchType.EQUALS, REMOTE_RECEIVE_METHOD));
        InterceptorBinding binding = new InterceptorBinding(rule, Akka220RemoteActorCorrelationInterceptor.class);
        // A fresh, enabled ExitCallConfig is made on every call, so bindings added to separate
        // sessions never share one config object.
        ExitCallConfig config = new ExitCallConfig();
        config.setEnabled(true);
        binding.setConfig(config);
        // The method only adds the binding; it takes effect when the session's owner commits it.
        session.addBinding(binding);
    }
}
