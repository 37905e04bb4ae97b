/*
 * Builds an AppAgentConfigManager for the given configuration and runtime directories, filling in
 * the version, agent type name and node name from the AgentContext singleton and the scheduler
 * from AgentConfiguration.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.resolver.NameResolver;

/**
 * Creates the agent's configuration manager: the agent XML file in the configuration directory, the agent's
 * scheduler for polling, and the resolver that finds the controller.
 */
public final class ConfigManagerFactory {

    private ConfigManagerFactory() {
    }

    public static IConfigManager create(String installDir, String runtimeDir, String logsDir, String agentArguments,
                                        AgentConfiguration configuration, NameResolver resolver, String configDir)
            throws ConfigurationException {
        // getNodeConfig() is dereferenced directly, so a null node config throws a
        // NullPointerException here.
        AgentContext context = AgentContext.getInstance();
        return new AppAgentConfigManager(configDir, runtimeDir, context.getVersion(), context.getAgentTypeName(),
                AgentConfiguration.getScheduler(), resolver, context.getNodeConfig().getNodeName());
    }
}
