/*
 * Names a transaction from an entry of a JMS map message. The name of the entry is read from
 * `items` under `mapKey`. If the context is a map message holding a string under that key, the
 * string is returned; every other case returns null. The context passed in must be a
 * `ReflectiveJmsMessage`, because it is cast without a check.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import org.apache.log4j.Logger;

import java.util.Map;

public class JmsMapValueMatcher implements NamingScheme {
    private static final Logger log;
    /**
     * Key under which the caller's `items` map holds the name of the map entry to read.
     */
    public static final String mapKey;
    private static final String[] messages;

    static {
        messages = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
        mapKey = decodeString(decodeChars(""));
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    @Override
    public String resolveName(final TransactionContext2 dto, final Map<String, String> items) {
        final boolean overflow = AgentFlags.mapState;
        // An unchecked cast; any other `TransactionContext2` type causes a `ClassCastException`.
        final ReflectiveJmsMessage message = (ReflectiveJmsMessage)dto;
        final String key = items.get(JmsMapValueMatcher.mapKey);
        if (JmsMapValueMatcher.log.isDebugEnabled()) {
            JmsMapValueMatcher.log.debug(JmsMapValueMatcher.messages[1] + key + "");
        }
        // Without a configured key, the method returns null before the message is examined.
        if (key == null) {
            if (JmsMapValueMatcher.log.isDebugEnabled()) {
                JmsMapValueMatcher.log.debug(JmsMapValueMatcher.messages[2] + key + "");
            }
            return null;
        }
        // Only a message reporting `MAP` type is cast to `MapJmsMessage`. Text and other types
        // skip to the final null.
        if (message.getMessageType() == MessageType.MAP) {
            final String val = ((MapJmsMessage)message).getStringMapValue(key);
            // A missing or non-string entry yields null here and falls through to the same null
            // result as a non-map message.
            if (val != null) {
                if (JmsMapValueMatcher.log.isDebugEnabled()) {
                    JmsMapValueMatcher.log.debug(JmsMapValueMatcher.messages[0] + val + "");
                }
                return val;
            }
        }
        if (JmsMapValueMatcher.log.isDebugEnabled()) {
            JmsMapValueMatcher.log.debug(JmsMapValueMatcher.messages[1] + key + "");
        }
        if (JmsMapValueMatcher.log.isDebugEnabled()) {
            JmsMapValueMatcher.log.debug(JmsMapValueMatcher.messages[2] + key + "");
        }
        if (AgentFlags.toggle) {
            AgentFlags.mapState = !overflow;
        }
        return null;
    }

    /**
     * Only a one-character input is changed, by XOR with a fixed character. Any other length
     * passes through as is.
     */
    private static char[] decodeChars(final String strings) {
        final char[] bytes = strings.toCharArray();
        if (bytes.length == 1) {
            final int n = 0;
            bytes[n] ^= 'o';
        }
        return bytes;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(final char[] bytes) {
        // XORs each character in place with one of five keys chosen by index modulo 5, then
        // interns the result.
        int n;
        for (int length = bytes.length, i = 0; i < length; ++i) {
            switch (i % 5) {
                case 0: {
                    n = 14;
                    break;
                }
                case 1: {
                    n = 99;
                    break;
                }
                case 2: {
                    n = 60;
                    break;
                }
                case 3: {
                    n = 25;
                    break;
                }
                default: {
                    n = 111;
                    break;
                }
            }
            bytes[i] ^= (char)n;
        }
        return new String(bytes).intern();
    }
}
