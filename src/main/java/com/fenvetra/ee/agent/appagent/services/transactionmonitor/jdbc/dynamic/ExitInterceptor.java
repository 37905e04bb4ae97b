/*
 * Matcher that delegates to a wrapped matcher and answers false for every method when it was built
 * with null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;

/**
 * The exit-call methods a discovery binding weaves besides its group of statement methods: those the given matcher
 * selects; without one, none.
 */
class ExitInterceptor extends MatcherBase {

    private final MatcherBase exitCalls;

    ExitInterceptor(MatcherBase exitCalls) {
        this.exitCalls = exitCalls;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // The null check lets a binding that has no exit-call matcher still use this class.
        return exitCalls != null && exitCalls.matchesMethod(name, descriptor, access);
    }
}
