/*
 * Creates one DiscoveryFilter when the class initialises and returns that same instance to every
 * caller, so all callers share its state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Hands out the agent's one exit-point naming policy.
 */
public final class ExitPointPolicyFactory {

    private static final DiscoveryFilter INSTANCE = new DiscoveryFilter();

    private ExitPointPolicyFactory() {
    }

    public static DiscoveryFilter getInstance() {
        return INSTANCE;
    }
}
