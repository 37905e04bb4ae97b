/*
 * Each thread starts with FALSE rather than null, so a caller can test the flag without a null
 * check first.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * AgentErrorHandler's per-thread flag, raised when an error's count passed the suppression limit; lowered at first.
 */
final class RuleSuppressionThreadLocal extends ThreadLocal<Boolean> {
    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
