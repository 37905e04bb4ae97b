/*
 * Logs transaction match-point configurations at debug level and then sends them as a transient
 * debug event. reportMatchPoints writes a header and, for each config, its entry point type,
 * enabled flag, discovery enabled flag and count of custom definitions. It then builds an
 * AgentDebugTransientOperationEvent with the list and passes it to the AgentDebugEventSender
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;

public class MatchPointReporter {

    private static final Logger logger;
    private static final String[] MESSAGES;

    static {
        Logger classLogger = Logger.getLogger(getConstantText(getConstantTokenArray("")));
        logger = classLogger;

        MESSAGES = new String[] {
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray(""))
        };
    }

    /**
     * Only the per-config dump depends on debug logging; the event is sent either way. While
     * dumping, each config's discovery config is used directly, so it must be non-null.
     */
    public static void reportMatchPoints(List<TransactionMatchPointConfig> match_points)
    {
        final boolean isDebugEnabled = logger.isDebugEnabled();

        if (isDebugEnabled) {
            logger.debug(MESSAGES[0]);

            for (Iterator iterator = match_points.iterator(); iterator.hasNext(); ) {
                TransactionMatchPointConfig cfg = (TransactionMatchPointConfig) iterator.next();

                logger.debug(MESSAGES[5] + cfg.getEntryPointType().name());
                logger.debug(MESSAGES[4] + cfg.isEnabled());
                logger.debug(MESSAGES[1] + cfg.getDiscoveryConfig().isEnabled());
                logger.debug(MESSAGES[3] + cfg.getCustomMatchPointDefinitionsAsArrayList().size());

                // A nonzero AgentFlags.reportingFlag ends the dump after the first config.
                if (AgentFlags.reportingFlag != 0)
                    break;
            }
        }
        AgentDebugTransientOperationEvent agent_debug_event = new AgentDebugTransientOperationEvent(MESSAGES[2], match_points);
        AgentDebugEventSender.getInstance().onEvent(agent_debug_event);
    }

    /**
     * A one-character input is XORed with 0x26 here and then with the position-0 key 0x7c.
     */
    private static char[] getConstantTokenArray(String s)
    {
        char[] buffer = s.toCharArray();

        if (buffer.length == 1) {
            buffer[0] = (char)(buffer[0] ^ 0x26);
        }
        return buffer;
    }

    /**
     * Keys cycle by position modulo 5 as 0x7c, 0x50, 0x60, 0x4c, 0x26, and the result is interned.
     */
    private static String getConstantText(char[] text) {
        for (int n = 0; n < text.length; ++n) {
            char ch = text[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x7c; break;
                case 1: key = 0x50; break;
                case 2: key = 0x60; break;
                case 3: key = 0x4c; break;
                case 4: key = 0x26;
            }
            text[n] = (char) (ch ^ key);
        }
        return new String(text).intern();
    }
}
