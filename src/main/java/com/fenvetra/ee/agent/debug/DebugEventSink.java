/*
 * The sender calls onEvent on the sending thread, so a slow sink delays the sender.
 */
package com.fenvetra.ee.agent.debug;

/**
 * Receives the agent's debug events.
 */
public interface DebugEventSink {

    void onEvent(AgentDebugEvent event);
}
