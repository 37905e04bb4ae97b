package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import org.apache.log4j.Logger;

/**
 * Plug-in handler for transactions detected acting as a .NET ASP.NET endpoint.
 * <p/>
 * 
 */
public class DotNetTransactionMonitor extends AbstractTransactionMonitor {
    /**
     * Logger for this class.
     */
    private static final Logger LOGGER;
    private PojoConfigHolder config;
    private static NamingScheme pendingNamingScheme = null;

    /**
     * Encoded name constants.
     */
    private static final String[] STRINGS = {decodeString(maskChars("")),
            decodeString(maskChars("")), decodeString(maskChars(""))};

    static {
        LOGGER = Logger.getLogger(decodeString(maskChars("")));
        pendingNamingScheme = null;
    }

    /**
     * Constructor for the extension.
     */
    public DotNetTransactionMonitor() {
        this.config = new PojoConfigHolder();
    }

    /**
     * Gives the name of the agent being managed by the implementor class.
     *
     * @return the name of the agent type.
     * @see AbstractTransactionMonitor#getName()
     */
    @Override
    protected String getName() {
        return STRINGS[0];
    }

    /**
     * Creates an endpoint strategy matched with the main agent type.
     *
     * @return a new endpoint strategy instance.
     * @see AbstractTransactionMonitor#createEndpointStrategy()
     */
    @Override
    protected EndpointStrategy createEndpointStrategy() {
        return new DefaultEndpointStrategy();
    }

    /**
     * Gets the tuning configuration object where the agent pushes transaction configs down to its strategies.
     *
     * @return the configuration object
     * @see ConfigSource
     */
    @Override
    public ConfigSource getConfig() {
        return this.config;
    }

    /**
     * Registers the startup hook.
     *
     * @see AbstractTransactionMonitor#registerHandlers()
     */
    @Override
    protected void registerHandlers() {
        int passCount = AgentFlags.passCount;
        transactionHandlers.add(new StartupHook(agentContext));
        if (passCount != 0) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    /**
     * Applies the transaction configuration, then any naming scheme that was set before a configuration existed.
     *
     * @param config the transaction config instance for this agent
     * @throws ConfigurationException
     *          if the configuration cannot be applied.
     * @see AbstractTransactionMonitor#applyConfig(TransactionMatchPointConfig)
     * @see TransactionMatchPointConfig
     */
    @Override
    public void applyConfig(TransactionMatchPointConfig config) throws ConfigurationException {
        super.applyConfig(config);

        // apply a naming scheme that was set while no config was active
        if (pendingNamingScheme != null) {
            getMatchPointConfig().getDiscoveryConfig().setNamingScheme(pendingNamingScheme);
        }
    }

    /**
     * Changes the active naming scheme for the running process.
     *
     * @param enabled selects which of the two registered naming schemes is applied
     */
    public static void updateNamingScheme(boolean enabled) {
        int passCount = AgentFlags.passCount;
        DotNetTransactionMonitor glassfish = (DotNetTransactionMonitor) TransactionMonitorService3
                .getEntryPointHandler(TransactionEntryPointType.ASP_DOTNET);

        if (glassfish == null) {
            return;
        }

        // if this is reset, we're about to assign one
        pendingNamingScheme = null;

        // retrieve the selected naming scheme
        NamingScheme scheme =
                glassfish.config.getNamingScheme(enabled ? STRINGS[1] : STRINGS[2]);
        if (scheme == null) {
            return;
        }

        if (glassfish.getMatchPointConfig() != null && glassfish.getMatchPointConfig().getDiscoveryConfig() != null) {
            // set the current naming scheme if running
            glassfish.getMatchPointConfig().getDiscoveryConfig().setNamingScheme(scheme);
            if (passCount != 0) {
                pendingNamingScheme = scheme;
            }
        }
        else {
            // keep it to be applied with the next config
            pendingNamingScheme = scheme;
        }
        if (AgentFlags.toggleFlag) {
            passCount++;
            AgentFlags.passCount = passCount;
        }
    }

    /**
     * First step of decoding a string constant: masks a single-character input.
     */
    private static char[] maskChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    /**
     * Decodes a string constant with a repeating five-value XOR key.
     */
    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
