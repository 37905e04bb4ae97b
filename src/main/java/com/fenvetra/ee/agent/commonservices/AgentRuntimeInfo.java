package com.fenvetra.ee.agent.commonservices;

/**
 * What the agent knows at run time about its node and its controller; it follows changes of the settings it is
 * registered for.
 */
public interface AgentRuntimeInfo extends ConfigChangeHandler {
}
