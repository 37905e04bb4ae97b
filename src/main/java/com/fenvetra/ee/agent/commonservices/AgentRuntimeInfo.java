package com.fenvetra.ee.agent.commonservices;

/**
 * What the agent knows at run time about its node and its controller.
 */
public interface AgentRuntimeInfo {
}
