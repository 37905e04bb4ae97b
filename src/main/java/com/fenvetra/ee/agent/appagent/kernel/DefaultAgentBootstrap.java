/*
 * Keeps no state beyond the argument string, which only getRuntimeDirectory reads, so each method
 * recomputes its path on every call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import java.io.File;

/**
 * The agent's directory layout under its install directory: the configuration directory, the runtime directory
 * (the install directory unless the {@code runtimeDir} setting names another), its logs directory, and the
 * node's directory name. Also carries the agent's arguments.
 */
public class DefaultAgentBootstrap {

    private final String agentArguments;

    public DefaultAgentBootstrap() {
        // With no arguments, the runtime directory always falls back to the install directory.
        this(null);
    }

    public DefaultAgentBootstrap(String agentArguments) {
        this.agentArguments = agentArguments;
    }

    public String getAgentArguments() {
        return agentArguments;
    }

    public String getConfigDirectory(String installDir) {
        return installDir + File.separator + JavaAgent.configDirName;
    }

    public String getRuntimeDirectory(String installDir) {
        String runtimeDir = AgentContext.parseSettings(agentArguments).get("runtimeDir");
        // A relative runtimeDir is made absolute against the JVM's working directory, not against
        // the install directory.
        return runtimeDir != null ? new File(runtimeDir).getAbsolutePath() : installDir;
    }

    public String getLogsDirectory(String runtimeDir) {
        File logs = new File(runtimeDir, "logs");
        // Creates the directory and any missing parents; the result is not checked, so the path is
        // returned either way.
        logs.mkdirs();
        return logs.getAbsolutePath();
    }

    public String getNodeDirectoryName(AgentContext context) {
        // Falls back to the fixed name "node" when no node name is configured.
        return context.getNodeConfig().hasNodeName() ? context.getNodeConfig().getNodeName() : "node";
    }
}
