/*
 * Supplies a concrete transaction monitor to AbstractTransactionMonitor. It provides a name built
 * once in the static initializer, a DefaultEndpointStrategy, the shared NoopTransactionConfig as
 * its configuration source, and one PojoTransactionHandler built from the inherited agentContext.
 * The constructor and registerHandlers() also read and update the shared AgentFlags guard fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionHandler;
import com.fenvetra.ee.agent.util.AgentFlags;

public class TransactionMonitorService extends AbstractTransactionMonitor
{
    /**
     * The singleton config instance; getConfig() returns this same object on every call.
     */
    private NoopTransactionConfig config = NoopTransactionConfig.getInstance();
    private static final String agentName;

    static
    {
        // Each character is XORed with a key that cycles every five positions (98, 55, 85, 100,
        // 24), and the interned result becomes the name returned by getName().
        char[] name = "".toCharArray();
        int i = name.length;
        for (int j = 0; i > j; j++) {
            int key;
            switch (j % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 24;
                    break;
            }
            name[j] = (char)(name[j] ^ key);
        }
        agentName = new String(name).intern();
    }

    public TransactionMonitorService()
    {
        super();
        // The counter is only incremented and written back while AgentFlags.guardEnabled is true.
        int counter = AgentFlags.guardCounter;
        if (AgentFlags.guardEnabled)
        {
            counter++;
            AgentFlags.guardCounter = counter;
        }
    }

    @Override
    protected String getName()
    {
        return agentName;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy()
    {
        return new DefaultEndpointStrategy();
    }

    @Override
    public ConfigSource getConfig()
    {
        return config;
    }

    @Override
    protected void registerHandlers()
    {
        int counter = AgentFlags.guardCounter;
        // Adds exactly one handler, built from the agentContext field inherited from the
        // superclass.
        transactionHandlers.add(new PojoTransactionHandler(agentContext));
        if (counter != 0)
            AgentFlags.guardEnabled = !AgentFlags.guardEnabled;
    }
}
