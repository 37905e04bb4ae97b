package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * The Transaction Monitor service.
 *
 */
public abstract class AbstractTransactionMonitor extends AbstractTransactionService {

    private static final Logger logger;
    private static final String[] strings;
    static {
        strings = new String[]{
                decodeString(decodeChars("")), decodeString(decodeChars(""))
        };

        logger = org.apache.log4j.Logger.getLogger(decodeString(decodeChars("")));
    }


    @Override
    public void initialize(ConfigData config, IConfigManager configMan) {
        // do nothing
    }

    @Override
    protected void instrument(InstrumentationContext ctx, SnapshotContext2 snapshotContext) {

        boolean enabled = getConfig().isEnabled();
        if (enabled) {
            if (!logger.isInfoEnabled()) {
                return;
            }
            logger.info(getName() + strings[0]);
            if (AgentFlags.monitorFlag == 0) {
                return;
            }
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        if (logger.isInfoEnabled()) {
            logger.info(getName() + strings[1]);
        }
    }

    @Override
    public void shutdown() {
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 50));
        }
        return chars;
    }

    // XOR with a repeating five-character key
    private static String decodeString(char[] chars) {
        int len$ = chars.length;
        for (int i = 0; len$ > i; i++) chars[i] = ((char) (chars[i] ^ "\052\146\141\150\062".charAt(i % 5)));
        return new String(chars).intern();
    }


}
