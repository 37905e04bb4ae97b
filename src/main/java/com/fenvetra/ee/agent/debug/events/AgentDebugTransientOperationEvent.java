/*
 * Carries one value, matchPoints, printed in brackets after the name.
 */
package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

/**
 * A debug event of the agent, see {@link AgentDebugEvent}.
 */
public class AgentDebugTransientOperationEvent extends AgentDebugEvent {

    public AgentDebugTransientOperationEvent(String name, Object matchPoints) {
        super(name, matchPoints);
    }
}
