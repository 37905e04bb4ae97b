/*
 * Carries one string, file, as the event's only value, printed after the name.
 */
package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

/**
 * A debug event of the agent, see {@link AgentDebugEvent}.
 */
public class AgentDebugAgentEvent extends AgentDebugEvent {

    public AgentDebugAgentEvent(String name, String file) {
        super(name, file);
    }
}
