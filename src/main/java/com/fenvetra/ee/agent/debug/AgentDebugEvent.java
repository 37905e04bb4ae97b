/*
 * Stores a name and the constructor's values exactly as given and prints them for logging.
 */
package com.fenvetra.ee.agent.debug;

import java.util.Arrays;

/**
 * A debug event: what happened in the agent (its name) and the data that goes with it, for an attached debugger.
 */
public class AgentDebugEvent {

    private final String name;
    private final Object[] values;

    protected AgentDebugEvent(String name, Object... values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // getClass names the concrete subclass, and deepToString prints nested arrays by content:
        // an AgentDebugAgentEvent "start" with "a.jar" prints "AgentDebugAgentEvent start
        // [a.jar]".
        return getClass().getSimpleName() + ' ' + name + ' ' + Arrays.deepToString(values);
    }
}
