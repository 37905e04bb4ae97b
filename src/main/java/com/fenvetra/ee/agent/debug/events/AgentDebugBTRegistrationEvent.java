package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

/**
 * A debug event of the agent, see {@link AgentDebugEvent}.
 */
public class AgentDebugBTRegistrationEvent extends AgentDebugEvent {

    public AgentDebugBTRegistrationEvent(String name, Object payload) {
        super(name, payload);
    }
}
