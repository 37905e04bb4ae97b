/*
 * Decides whether an incoming JMS message starts a correlated transaction. It reads one string
 * property from the message and hands its value to the base class's correlation processing. The
 * shared JMS discoverer behavior comes from AbstractJmsTransactionDetector, and this class adds
 * the matcher and the entry-point test. The log text, the logger name and the property name are
 * decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import org.apache.log4j.Logger;

public class JmsMessageDetector extends AbstractJmsTransactionDetector {
    private static final Logger logger;
    /**
     * A single matcher per detector, returned by every call to getMatchPointMatcher.
     */
    private MatchPointMatcher extractor = new JmsMessageMatcher();
    /**
     * Index 1 is logged on entry, index 0 prefixes the logged property value, and index 2 is the
     * property name read from the message.
     */
    private static final String[] MESSAGES = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public JmsMessageDetector(TransactionMonitor context) {
        super(context);
    }

    public JmsMessageDetector(TransactionMonitor context, AgentContext aKernel) {
        super(context, aKernel);
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return this.extractor;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext2 txnObj) {
        // Every context passed here must be a ReflectiveJmsMessage, or the cast throws
        // ClassCastException.
        ReflectiveJmsMessage msg = (ReflectiveJmsMessage)txnObj;
        // The isDebugEnabled guards keep the concatenation from running when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[1]);
        }
        String lProperty = msg.getStringProperty(MESSAGES[2]);
        if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[0] + lProperty + "");
        }
        // A message without the property is never an entry point. Otherwise
        // processCorrelationString decides the result.
        if (lProperty != null) {
            return this.processCorrelationString(lProperty);
        }
        return false;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // One-character inputs are XORed with 0x63 before decode, and longer ones pass through
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 9 gives 9 % 5 = 4, so the default key 99 applies.
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
