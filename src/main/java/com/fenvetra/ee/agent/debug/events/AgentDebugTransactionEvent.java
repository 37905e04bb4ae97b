/*
 * Prints four values, or five with the id constructor: transactionName, entryPointType, excluded
 * and id, with the boolean and long boxed. For example: "AgentDebugTransactionEvent found
 * [Checkout, t, false, 42]".
 */
package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

/**
 * A business transaction registered, discovered, excluded or fetched, with its id once the controller gave one.
 */
public class AgentDebugTransactionEvent extends AgentDebugEvent {

    public AgentDebugTransactionEvent(String name, String transactionName, Object entryPointType, boolean excluded) {
        super(name, transactionName, entryPointType, excluded);
    }

    public AgentDebugTransactionEvent(String name, String transactionName, Object entryPointType, boolean excluded,
                                      long id) {
        super(name, transactionName, entryPointType, excluded, id);
    }
}
