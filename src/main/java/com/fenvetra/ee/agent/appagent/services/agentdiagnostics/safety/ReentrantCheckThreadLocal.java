/*
 * Each thread starts with FALSE rather than null, so a read can be unboxed without a null check.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * AgentErrorHandler's per-thread flag, set while the thread is inside the handler; unset at first.
 */
final class ReentrantCheckThreadLocal extends ThreadLocal<Boolean> {
    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
