/*
 * Supplies the deadlock check for a DeadlockMonitor subclass. The constructor hands the agent
 * clock, environment info, configuration channel and a logging config listener to the parent, then
 * applies the inherited config once. The parent then gets the deadlocked thread ids from the
 * inherited thread bean through getDeadlockedThreads.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DeadlockMonitor;
import com.fenvetra.ee.agent.commonservices.AgentClock;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

public class DeadlockDetectionService extends DeadlockMonitor {
    /**
     * Built during class initialization, so it already exists when the constructor wraps it in a
     * ConfigLogListener.
     */
    private static final Logger logger = Logger.getLogger(decode(""));

    public DeadlockDetectionService(AgentClock agentClock, IConfigurationChannel configurationChannel, EnvironmentInfo agentStartHandshake) {
        // The parent takes the environment info before the configuration channel, so the arguments
        // go up in a different order from the one this constructor receives.
        super(agentClock, agentStartHandshake, configurationChannel, new ConfigLogListener(logger));
        // Runs only after super has returned, so the config read here is whatever the parent
        // constructor left in that field.
        this.applyConfig(this.config);
    }

    @Override
    protected long[] getDeadlockedThreads() {
        // Whatever the bean returns, including null, reaches the caller unchanged.
        return this.threadMXBean.findDeadlockedThreads();
    }

    // XOR-decodes a string constant with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
