/*
 * Holds one context in a volatile static field that init replaces; until then getInstance returns
 * an all-null context with empty settings, so every flag reads false and isEnabled reads true. The
 * boolean queries all go through flag, which reads one parsed setting. Directories and type are
 * fixed at construction, while the node name and the initialized flag can change later.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's context, set once when the agent starts (before the kernel, whose flavour it decides): the agent
 * type, the install, runtime and configuration directories, the node's name, and the agent's settings, given as
 * agent arguments {@code name=value,name=value}; each boolean setting is named after its query method.
 */
public class AgentContext {

    /**
     * Never null: this placeholder lets code read the context before init without a null check.
     */
    private static volatile AgentContext instance = new AgentContext(null, null, null, null, null);

    private final String installDirectory;
    private final String runtimeDirectory;
    private final String configDirectory;
    private final AgentType agentType;
    private final Map<String, String> settings;
    private final NodeConfig nodeConfig = new NodeConfig();

    private AgentContext(String installDirectory, String runtimeDirectory, String configDirectory, AgentType agentType,
                         Map<String, String> settings) {
        this.installDirectory = installDirectory;
        this.runtimeDirectory = runtimeDirectory;
        this.configDirectory = configDirectory;
        this.agentType = agentType;
        // Null settings become an empty map so that lookups never fail; the node name then starts
        // from the nodeName setting, or null when that setting is absent.
        this.settings = settings != null ? settings : Collections.<String, String>emptyMap();
        nodeConfig.setNodeName(this.settings.get("nodeName"));
    }

    /**
     * Sets the agent's context; called once by the agent's start before anything reads it.
     */
    public static AgentContext init(String installDirectory, String runtimeDirectory, String configDirectory,
                                    AgentType agentType, String agentArguments) {
        // Replaces any earlier context outright, including its initialized flag and its node name.
        instance = new AgentContext(installDirectory, runtimeDirectory, configDirectory, agentType,
                parseSettings(agentArguments));
        return instance;
    }

    public static AgentContext getInstance() {
        return instance;
    }

    static Map<String, String> parseSettings(String agentArguments) {
        Map<String, String> parsed = new HashMap<String, String>();
        if (agentArguments != null) {
            // Commas split the pairs, the first '=' splits name from value, and both are trimmed.
            // " devMode = true,x,=y,a=b=c" yields devMode→true and a→b=c and drops x and =y. A
            // repeated name keeps its last value, and no value can contain a comma.
            for (String pair : agentArguments.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parsed.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return parsed;
    }

    /**
     * The raw string value, or null when the name wasn't in the agent arguments.
     */
    public String getSetting(String name) {
        return settings.get(name);
    }

    private boolean flag(String name) {
        // parseBoolean accepts only "true", in any letter case; absent or other values give false.
        return Boolean.parseBoolean(settings.get(name));
    }

    public String getInstallDirectory() {
        return installDirectory;
    }

    public String getRuntimeDirectory() {
        return runtimeDirectory;
    }

    public String getConfigDirectory() {
        return configDirectory;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public String getAgentTypeName() {
        // Null before init, since the placeholder has no type.
        return agentType != null ? agentType.name() : null;
    }

    public String getVersion() {
        // Reads Implementation-Version from the manifest of the jar holding this class's package,
        // and gives "0" when there is none.
        String version = AgentContext.class.getPackage().getImplementationVersion();
        return version != null ? version : "0";
    }

    /**
     * Attributes every configuration poll carries besides its own; the agent adds none.
     */
    public Map<String, String> getRequestContext() {
        // The map is immutable, so callers can't add entries to it.
        return Collections.emptyMap();
    }

    public NodeConfig getNodeConfig() {
        return nodeConfig;
    }

    /**
     * Whether the agent is enabled: the controller channel's state once the kernel has started.
     */
    public boolean isEnabled() {
        JavaAgent agent = JavaAgent.getInstance();
        IAgentKernel kernel = agent != null ? agent.getKernel() : null;
        // Before the kernel or its config manager exists, the agent counts as enabled.
        if (kernel == null || kernel.getConfigManager() == null) {
            return true;
        }
        return kernel.getConfigManager().getIConfigChannel().isAgentEnabled();
    }

    /**
     * Whether the agent's XML file is the one the locator finds in the configuration directory (else the copy
     * shipped in the agent's jar is read).
     */
    public boolean useLocatedConfigFile() {
        return configDirectory != null;
    }

    public boolean useEmbeddedConfig() {
        // True when there is no configuration directory or the directory lacks the locator's file,
        // so a set directory alone doesn't mean a file is read from it.
        return !useLocatedConfigFile() || !new File(configDirectory, ConfigFileLocator.CONFIG_FILE_NAME).isFile();
    }

    public boolean isSuffixEnabled() {
        return flag("suffixEnabled");
    }

    public boolean isHostInfoDisabled() {
        return flag("hostInfoDisabled");
    }

    public boolean isRestricted() {
        return flag("restricted");
    }

    public boolean isDevMode() {
        return flag("devMode");
    }

    public boolean isSchedulingDisabled() {
        return flag("schedulingDisabled");
    }

    public boolean isFileOutputDisabled() {
        return flag("fileOutputDisabled");
    }

    public boolean isDotNet() {
        return flag("dotNet");
    }

    public boolean isCaseSensitive() {
        return flag("caseSensitive");
    }

    public boolean isImmutable() {
        return flag("immutable");
    }

    public boolean isManagedMode() {
        return flag("managedMode");
    }

    public boolean isLatchingEnabled() {
        return flag("latchingEnabled");
    }

    public boolean isOriginTrackingEnabled() {
        return flag("originTrackingEnabled");
    }

    public boolean isExitCallDataEnabled() {
        return flag("exitCallDataEnabled");
    }

    public boolean isWarningSuppressed() {
        return flag("warningSuppressed");
    }

    public boolean isDebugPointEnabled() {
        return flag("debugPointEnabled");
    }

    // The transaction definitions' configurators re-register their bindings at once unless this is set
    public boolean isInstrumentationDeferred() {
        return flag("instrumentationDeferred");
    }

    // Whether the agent has finished starting (all its services started); until then the custom-activity
    // configurator schedules its rules again
    private volatile boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    static void markInitialized() {
        // Sets the flag on whichever context is current; a later init starts a new context with
        // the flag false.
        instance.initialized = true;
    }

    public boolean isInMemoryConfigEnabled() {
        return flag("inMemoryConfigEnabled");
    }

    /**
     * The account profile the controller gave with its configuration (null until then).
     */
    public AccountProfile getAccountProfile() {
        return AppAgentConfig.accessAccountProfile();
    }

    /**
     * The node's name, when it is set or the controller has named the node.
     */
    public static class NodeConfig {

        /**
         * Volatile because setNodeName may replace it after construction while other threads read
         * it.
         */
        private volatile String nodeName;

        public boolean hasNodeName() {
            return nodeName != null;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }
    }
}
