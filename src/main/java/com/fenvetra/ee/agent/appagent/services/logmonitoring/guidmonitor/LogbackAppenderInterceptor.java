/*
 * Binds the shared appender interception to index 1, with its own key, name, description, logger
 * and registry id. All strings come from this class's own prepare and decode pair.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class LogbackAppenderInterceptor extends AbstractLogAppenderInterceptor {
    private static final Logger LOGGER;
    /**
     * Static fields initialize in declaration order; prepare and decode are static methods, so
     * calling them from these initializers is legal.
     */
    private static final String NAME = decode(prepare(""));
    private static final String DESCRIPTION = decode(prepare(""));
    private static final int interceptorId;
    /**
     * Index 1, distinct from the Log4j variant's 0, is where the base class reads and writes on
     * the intercepted object.
     */
    private static final int patternIndex = 1;
    private static final String configKey = decode(prepare(""));
    static {
        // The logger name is built separately and is not NAME.
        LOGGER = Logger.getLogger(decode(prepare("")));
        // Id is the ordinal of this class's registry constant, read once at class initialization.
        interceptorId = FastInterceptorClassRegistry.Id.LogbackAppenderInterceptor.ordinal();
    }
    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected String getConfigKey() {
        return configKey;
    }

    @Override
    protected int getSourceIndex() {
        return patternIndex;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    // Prepares an obfuscated string constant for decoding
    private static char[] prepare(String s) {
        // One-character inputs get an extra XOR here before decoding.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    // Decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // Five keys chosen by position modulo 5, each character XORed in place before interning.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
