/*
 * Binds the shared appender interception to index 0, with its own config key, logger and registry
 * id; all string constants are built once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class Log4jAppenderInterceptor extends AbstractLogAppenderInterceptor {
    private static final Logger LOGGER;
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final int interceptorId;
    /**
     * Index 0 is the position the base class reads the value from and writes the pattern back to.
     */
    private static final int patternIndex = 0;
    private static final String configKey;
    /**
     * The id is the ordinal of this class's constant in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value returned.
     */
    public int getInterceptorId() {
        return interceptorId;
    }

    // Decodes the obfuscated string constants
    static {
        // The three strings go through the same five-key XOR cycle, in order config key, name,
        // description.
        char[] keyChars = "".toCharArray();
        for (int i = 0; i < keyChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 37;
                    break;
            }
            keyChars[i] = (char) (keyChars[i] ^ key);
        }
        configKey = new String(keyChars).intern();
        char[] nameChars = "".toCharArray();
        for (int i = 0; i < nameChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 37;
                    break;
            }
            nameChars[i] = (char) (nameChars[i] ^ key);
        }
        NAME = new String(nameChars).intern();
        char[] descriptionChars = "".toCharArray();
        for (int i = 0; i < descriptionChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 37;
                    break;
            }
            descriptionChars[i] = (char) (descriptionChars[i] ^ key);
        }
        DESCRIPTION = new String(descriptionChars).intern();

        // Assigned after NAME because the logger is named by it; moving this line above NAME's
        // assignment would not compile, since a blank final cannot be read before it is definitely
        // assigned.
        LOGGER = Logger.getLogger(NAME);
        // Fixed at class initialization; the ordinal is read once.
        interceptorId = FastInterceptorClassRegistry.Id.Log4jAppenderInterceptor.ordinal();
    }


    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Key the base class passes to getLogAppenderConfig.
     */
    @Override
    protected String getConfigKey() {
        return configKey;
    }

    @Override
    protected int getSourceIndex() {
        return patternIndex;
    }

    /**
     * Logger the base class writes its info line to.
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
