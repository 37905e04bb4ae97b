package com.fenvetra.ee.agent.debug;

import java.io.Serializable;

/**
 * Data the agent may hand to an attached debugger in its debug events.
 */
public interface AgentDebugSerializable extends Serializable {
}
