package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import org.apache.log4j.Logger;

public abstract class AbstractToggleableService implements ExitPointDiscoverer{

    private static final String[] messages;

    /**
     * Logger
     */
    private static final Logger LOG;

    private volatile boolean enabled = true;

    /**
     * Initialization hook; does nothing by default.
     *
     * @param agentProperties agent configuration data
     * @param configManager   Configuration manager
     */
    public void init(ConfigData agentProperties, IConfigManager configManager) {
    }

    /**
     * Configuration hook; does nothing by default.
     *
     * @param transactionMonitorConfig Transaction Monitor configuration
     * @param sendingDisabled configuration flag
     */
    public void configure(TransactionMonitorConfig transactionMonitorConfig, boolean sendingDisabled) {
    }

    /**
     * Start hook; does nothing by default.
     *
     * @param instrumentationContext instrumentation context
     * @param snapshotContext snapshot context
     */
    public void start(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext) {
    }

    /**
     * Reset hook; does nothing by default.
     */
    public void reset() {
    }

    /**
     * Sets whether the service is enabled and logs the change.
     *
     * @param enabled whether the service is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        LOG.info(messages[1] + this.getName() + messages[0] + this.enabled);
    }

    /**
     * @return whether the service is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    protected abstract String getName();

    private static char[] decodeChars(String string) {
        char chars[] = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x23;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        char[] arrc = chars;
        int n = arrc.length;
        char[] arrc2 = arrc;
        for (int i = 0; i < (n = n); ++i) {
            char c = arrc2[i];
            int keyIndex = i % 5;
            int keyChar = 35;
            switch (keyIndex) {
                case 0: {
                    keyChar = 108;
                    break;
                }
                case 1: {
                    keyChar = 4;
                    break;
                }
                case 2: {
                    keyChar = 99;
                    break;
                }
                case 3: {
                    keyChar = 95;
                    break;
                }
            }
            arrc2[i] = (char) (c ^ keyChar);
        }
        return new String(arrc2).intern();
    }

    static {
        messages = new String[]{decodeString(decodeChars("")),
                decodeString(decodeChars(""))};
        LOG = Logger.getLogger(decodeString(decodeChars("")));
    }
}
