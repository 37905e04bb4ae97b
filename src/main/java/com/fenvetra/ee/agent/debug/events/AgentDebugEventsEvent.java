/*
 * Carries one value, agentEvent, printed in brackets after the name.
 */
package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

/**
 * A debug event of the agent, see {@link AgentDebugEvent}.
 */
public class AgentDebugEventsEvent extends AgentDebugEvent {

    public AgentDebugEventsEvent(String name, Object agentEvent) {
        super(name, agentEvent);
    }
}
