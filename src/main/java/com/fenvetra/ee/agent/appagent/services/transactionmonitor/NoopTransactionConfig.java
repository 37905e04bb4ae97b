/*
 * Serves as both a config source and a naming scheme that does nothing: one shared instance hands
 * itself back as the naming scheme for any name, and its name resolution is not meant to be
 * reached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

import java.util.Map;

public final class NoopTransactionConfig implements ConfigSource, NamingScheme {
    private static final String assertMessage;

    // Decodes the obfuscated string constant.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int energy;
            switch (i % 5) {
                case 0:
                    energy = 15;
                    break;
                case 1:
                    energy = 57;
                    break;
                case 2:
                    energy = 24;
                    break;
                case 3:
                    energy = 113;
                    break;
                default:
                    energy = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ energy);
        }
        assertMessage = new String(chars).intern();
    }

    /**
     * Created eagerly during class initialization, after the static block has set assertMessage,
     * so getInstance never returns null.
     */
    private static NoopTransactionConfig instance = new NoopTransactionConfig();

    private NoopTransactionConfig() {
    }

    public static NoopTransactionConfig getInstance() {
        return instance;
    }

    /**
     * The argument is ignored, and every lookup yields this same object, so callers end up in
     * resolveName below.
     */
    public NamingScheme getNamingScheme(String namingScheme) {
        return this;
    }

    public String resolveName(TransactionContext2 transactionContext2, Map<String, String> stringStringMap) {
        // With assertions enabled this throws AssertionError carrying assertMessage; with them off
        // the method just returns null.
        assert false : assertMessage;
        return null;
    }
}
