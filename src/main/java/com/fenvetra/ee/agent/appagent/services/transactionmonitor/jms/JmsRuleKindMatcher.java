/*
 * Names a transaction after the destination of the JMS message in the given context. `items` is
 * ignored, and the context must be a `ReflectiveJmsMessage`.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import org.apache.log4j.Logger;

import java.util.Map;

public class JmsRuleKindMatcher implements NamingScheme {
    private static final Logger log;
    private static final String prefix;

    static {
        prefix = decodeString(decodeChars(""));
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    @Override
    public String resolveName(final TransactionContext2 dto, final Map<String, String> items) {
        // An unchecked cast, so a context of any other type throws `ClassCastException`.
        final ReflectiveJmsMessage message = (ReflectiveJmsMessage)dto;
        if (JmsRuleKindMatcher.log.isDebugEnabled()) {
            JmsRuleKindMatcher.log.debug(JmsRuleKindMatcher.prefix + message.getDestination().getName() + "");
        }
        // The destination name is returned as it is, with no fallback for null or empty names.
        return message.getDestination().getName();
    }

    /**
     * Only a single-character input is altered, by XOR with a fixed character. Other inputs are
     * returned unchanged.
     */
    private static char[] decodeChars(final String strings) {
        final char[] bytes = strings.toCharArray();
        if (bytes.length == 1) {
            final int n = 0;
            bytes[n] ^= 'D';
        }
        return bytes;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(final char[] bytes) {
        // XORs each character in place with a key selected by index modulo 5, so index 3 uses 68,
        // then interns the string.
        int n;
        for (int length = bytes.length, i = 0; i < length; ++i) {
            switch (i % 5) {
                case 0: {
                    n = 97;
                    break;
                }
                case 1: {
                    n = 94;
                    break;
                }
                case 2: {
                    n = 60;
                    break;
                }
                case 3: {
                    n = 68;
                    break;
                }
                default: {
                    n = 68;
                    break;
                }
            }
            bytes[i] ^= (char)n;
        }
        return new String(bytes).intern();
    }
}
