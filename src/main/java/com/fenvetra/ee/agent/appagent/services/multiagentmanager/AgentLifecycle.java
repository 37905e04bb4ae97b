/*
 * initialize receives the node name, the agent's id and a base directory; stop ends what it
 * started.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * What an agent run by the multi-agent manager starts once its kernel is up (the driver of the load it creates),
 * and stops with it.
 */
public interface AgentLifecycle {

    void initialize(String nodeName, AgentId agentId, String baseDirectory);

    void stop();
}
