/*
 * Extends AgentService with configuration from a map of string properties, which can fail with
 * AgentInitException. It adds setters and getters for the agents' settings, and registration of
 * XmlEditor instances.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

import java.util.Map;

/**
 * The service that runs more agents in this JVM, as it can be configured and managed.
 */
public interface MultiAgentManager extends AgentService {

    void configure(Map<String, String> properties) throws AgentInitException;

    void setNumberOfAgents(int number);

    String getDriverClassPath();

    void setDriverClassPath(String driverClassPath);

    void setReplaceAgentConfigXMLFile(String filePath);

    String getReplaceAgentConfigXMLFile();

    void setCustomServiceDirectorySource(String sourceDirectoryPath);

    String getCustomServiceDirectorySource();

    void setAgentConfigXMLFileSubstitution(String substitution);

    String getAgentConfigXMLFileSubstitution();

    void registerAgentXMLEditor(XmlEditor editor);

    void deregisterAgentXMLEditor(XmlEditor editor);
}
