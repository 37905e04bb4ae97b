/*
 * Static helpers that the configuration manager calls when it starts: the process name, the node
 * name, the XML file to read, timestamps for watched files, and absolute forms of configured
 * paths.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;

/**
 * Works out the names and paths the configuration manager starts from: the monitored process's name, the node
 * name, the agent's XML file, and the timestamps of watched files.
 */
public final class ConfigPathResolver {

    private ConfigPathResolver() {
    }

    /**
     * The monitored process: the main class or jar the JVM was started with, else the JVM's own name.
     */
    static String getProcessName(AppAgentConfigManager configManager) {
        // On JVMs that set this property it holds the main class or jar followed by the arguments;
        // only the first token is kept, so "org.example.Main --port 80" gives "org.example.Main".
        String command = System.getProperty("sun.java.command");
        if (command != null && command.trim().length() > 0) {
            return command.trim().split("\\s+")[0];
        }
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    static String getNodeName(AppAgentConfigManager configManager) {
        return configManager.getNodeName();
    }

    static File getConfigFile(AppAgentConfigManager configManager) {
        // Only when the agent context allows it is the located file used; any IOException from
        // locating it falls back to the manager's configured path.
        if (AgentContext.getInstance().useLocatedConfigFile()) {
            try {
                return ConfigFileLocator.locate();
            } catch (IOException e) {
                return new File(configManager.getConfigFilePath());
            }
        }
        return new File(configManager.getConfigFilePath());
    }

    /**
     * Records a watched file's last change, so that the config task reports only later changes.
     */
    static void initTimestamp(Map<String, Long> timestamps, String path) {
        File file = new File(path);
        // A missing file is recorded as 0, matching what the config task uses for an absent file,
        // so a file that appears later is reported as changed and is never reported as deleted
        // first.
        timestamps.put(path, file.exists() ? file.lastModified() : 0L);
    }

    /**
     * A configuration path made absolute: a relative path is taken from the agent's install directory.
     */
    public static String resolve(String path) {
        File file = new File(path);
        // With install directory /opt/agent, "conf/x.xml" becomes /opt/agent/conf/x.xml; without
        // an install directory, getAbsolutePath resolves it against the working directory.
        if (!file.isAbsolute() && AgentContext.getInstance().getInstallDirectory() != null) {
            file = new File(AgentContext.getInstance().getInstallDirectory(), path);
        }
        return file.getAbsolutePath();
    }
}
