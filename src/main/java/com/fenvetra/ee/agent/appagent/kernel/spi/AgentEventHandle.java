/*
 * Wraps an event returned by AgentBridge.createAgentEvent, which the caller sends when ready.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * An agent event ready to go to the controller.
 */
public interface AgentEventHandle {

    void send();
}
