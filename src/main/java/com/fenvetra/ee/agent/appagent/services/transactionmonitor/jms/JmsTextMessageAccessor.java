/*
 * Wraps a JMS text message and fixes its message type to `TEXT`. It reads the JMS type header
 * lazily and caches it until `reset`. Matchers that test `getMessageType`, such as the map-value
 * matcher, therefore skip these messages.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import org.apache.log4j.Logger;

public class JmsTextMessageAccessor extends ReflectiveJmsMessage {
    private static final Logger log;
    private static final String[] strings;
    /**
     * Cache for the JMS type header; null means not yet read or cleared by `reset`.
     */
    private String jmsType;

    static {
        strings = new String[]{JmsTextMessageAccessor.decodeString(JmsTextMessageAccessor.decodeChars("")), JmsTextMessageAccessor.decodeString(JmsTextMessageAccessor.decodeChars(""))};
        log = Logger.getLogger(JmsTextMessageAccessor.decodeString(JmsTextMessageAccessor.decodeChars("")));
    }

    public JmsTextMessageAccessor() {
        // Set at construction so that type checks see `TEXT` for the whole life of the wrapper,
        // including after `reset`.
        this.messageType = MessageType.TEXT;
    }

    @Override
    public void reset() {
        // The cache is cleared before the base reset, so a reused wrapper never reports the
        // previous message's type.
        this.jmsType = null;
        super.reset();
    }

    public String getJmsType() {
        // A null from the lookup is not cached as a value, so a message without the header is
        // queried again on every call.
        if (this.jmsType == null) {
            this.jmsType = JmsMessageProperties.getJmsType(this.message);
        }
        return this.jmsType;
    }

    @Override
    public String toString() {
        // At trace level the output includes the cached `jmsType` field, not the getter, so it
        // shows null if `getJmsType` was never called. Otherwise only the base description is
        // appended.
        final boolean trace = JmsTextMessageAccessor.log.isTraceEnabled();
        final StringBuilder sb = new StringBuilder();
        sb.append(JmsTextMessageAccessor.strings[1]);
        if (trace) {
            sb.append(JmsTextMessageAccessor.strings[0]).append(this.jmsType).append('\'');
            sb.append(super.toString());
            if (AgentFlags.verbose) {
                sb.append("").append(super.toString());
            }
        }
        else {
            sb.append("").append(super.toString());
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Changes only a one-character input, by XOR with a fixed character.
     */
    private static char[] decodeChars(final String strings) {
        final char[] bytes = strings.toCharArray();
        if (bytes.length == 1) {
            final int n = 0;
            bytes[n] ^= '\u0010';
        }
        return bytes;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(final char[] bytes) {
        // XORs each character in place with the key for its index modulo 5, then interns the
        // string.
        int n;
        for (int length = bytes.length, i = 0; i < length; ++i) {
            switch (i % 5) {
                case 0: {
                    n = 127;
                    break;
                }
                case 1: {
                    n = 86;
                    break;
                }
                case 2: {
                    n = 98;
                    break;
                }
                case 3: {
                    n = 103;
                    break;
                }
                default: {
                    n = 16;
                    break;
                }
            }
            bytes[i] ^= (char)n;
        }
        return new String(bytes).intern();
    }
}
