package com.fenvetra.ee.agent.debug.api;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;

/**
 * The in-process channel between the agent and a debugger running in the same JVM.
 */
public class AgentCommunicator implements IAgentCommunicator {
}
