/*
 * Carries one value, statistics, printed in brackets after the name.
 */
package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

/**
 * A debug event of the agent, see {@link AgentDebugEvent}.
 */
public class AgentDebugTSSEvent extends AgentDebugEvent {

    public AgentDebugTSSEvent(String name, Object statistics) {
        super(name, statistics);
    }
}
