package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * An application agent of the multi-agent manager: the manager itself, or one of the agents it runs in this JVM.
 */
public interface AppAgentService {
}
