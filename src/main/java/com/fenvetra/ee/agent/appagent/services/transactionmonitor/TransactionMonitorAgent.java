/*
 * Sets up a transaction monitor that names itself with a constant built at class load and creates
 * a DefaultEndpointStrategy. It exposes its own PojoConfigHolder as the config source and adds one
 * PojoTransactionHandler, built from the inherited agentContext, to the inherited handler list.
 * The monitor reports itself as off by default. Its constructor and registerHandlers also read and
 * update the shared AgentFlags counter and toggle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionHandler;
import com.fenvetra.ee.agent.util.AgentFlags;

public class TransactionMonitorAgent extends AbstractTransactionMonitor {

    /**
     * There is one holder per agent instance, created with the agent and returned unchanged by
     * getConfig.
     */
    private PojoConfigHolder config = new PojoConfigHolder();

    private static final String name;

    static {
        // Each character is XOR-ed with a key picked by its index modulo 5, once at class load,
        // and the result is interned.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        name = new String(chars).intern();
    }

    public TransactionMonitorAgent() {
        super();

        int i = AgentFlags.flowCounter;
        if (AgentFlags.flowToggle) {
            AgentFlags.flowCounter = i + 1;
        }
    }

    @Override
    protected String getName() {
        return name;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        return new DefaultEndpointStrategy();
    }

    @Override
    public ConfigSource getConfig() {
        return config;
    }

    @Override
    protected void registerHandlers() {
        int counter = AgentFlags.flowCounter;
        // The handler is appended to the list held by the base class, not set in place of it, and
        // it receives the base class's agentContext.
        transactionHandlers.add(new PojoTransactionHandler(agentContext));

        if (counter != 0) {
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
        }
    }

    @Override
    public boolean isEnabledByDefault() {
        return false;
    }
}
