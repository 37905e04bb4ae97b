/*
 * Carries six values printed in a fixed order: details, chain, requestGuid, policy,
 * transactionName, summary; a null one prints as null.
 */
package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

/**
 * A debug event of the agent, see {@link AgentDebugEvent}.
 */
public class AgentDebugSnapshotEvent extends AgentDebugEvent {

    public AgentDebugSnapshotEvent(String name, Object details, Object chain, String requestGuid, String policy, String transactionName, Object summary) {
        super(name, details, chain, requestGuid, policy, transactionName, summary);
    }
}
