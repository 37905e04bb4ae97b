/*
 * Holds two runtime flags as one shared instance that the config manager updates when either
 * property changes: enabled, which defaults to true, and disabled, which defaults to false.
 * register subscribes the instance for both property names under the service name in messages[2].
 * servicePropertyChanged parses the new value and logs and stores it only when it differs from the
 * current one. The flags are volatile, so threads calling isEnabled or isDisabled see writes made
 * in the callback without locking. The static block decodes the property names and messages before
 * INSTANCE is created.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ConfigChangeListener implements ServicePropertyListener {
    private static final Logger logger;
    private static final String[] messages;
    private static final ConfigChangeListener INSTANCE;
    private static final String enabledProperty;
    private static final boolean defaultEnabled = true;
    /**
     * Volatile because servicePropertyChanged writes it while isEnabled can read it from other
     * threads.
     */
    private volatile boolean enabled = defaultEnabled;
    private static final String disabledProperty;
    private static final boolean defaultDisabled = false;
    private volatile boolean disabled = defaultDisabled;

    private ConfigChangeListener() {
    }

    public static ConfigChangeListener getInstance() {
        return INSTANCE;
    }

    public void register(IConfigManager configMgr) {
        String[] properties = new String[]{enabledProperty, disabledProperty};
        // Both property names are registered in one call, so this single listener handles a change
        // to either.
        configMgr.registerConfigPropertyChangeListener(messages[2], properties, this);
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (propertyName.equals(enabledProperty)) {
            // The second argument matches the field's default, true.
            boolean newEnabled = StringUtils.parseBoolean(propertyValue, true);
            // An unchanged value is ignored, so a repeated notification neither logs nor writes.
            if (this.enabled != newEnabled) {
                logger.info(messages[0] + newEnabled);
                this.enabled = newEnabled;
            }

            if (!AgentFlags.propertyCheck) return;
        }

        if (propertyName.equals(disabledProperty)) {
            // Same pattern as the enabled property, with false as the second argument to match
            // this field's default.
            boolean newDisabled = StringUtils.parseBoolean(propertyValue, false);
            if (this.disabled != newDisabled) {
                logger.info(messages[1] + this.enabled);
                this.disabled = newDisabled;
            }
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    static {
        disabledProperty = decodeString(decodeChars("".toCharArray()));
        enabledProperty = decodeString(decodeChars("".toCharArray()));
        messages = new String[3];

        messages[0] = decodeString(decodeChars("".toCharArray()));
        messages[1] = decodeString(decodeChars("".toCharArray()));
        messages[2] = decodeString(decodeChars("".toCharArray()));

        logger = Logger.getLogger(decodeString(decodeChars("".toCharArray())));
        // Created last, so every constant above is already set by the time the instance exists.
        INSTANCE = new ConfigChangeListener();
    }

    private static char[] decodeChars(char[] arg) {
        char[] chars = arg;
        // Only a single-character input is XORed once more, in place, with a fixed char.
        if (chars.length == 1)
            chars[0] = ((char) (chars[0] ^ '.'));
        return chars;
    }

    // XOR-decodes a string constant with a five-character key
    private static String decodeString(char[] arg) {
        char[] encodedChars = arg;
        // Each char is XORed with the key char at i % 5, from the end down to index 0, and the
        // decoded text is interned.
        for (int len = encodedChars.length; len > 0; len--) {
            int i = len - 1;
            encodedChars[i] = ((char) (encodedChars[i] ^ "}Y\ft.".charAt(i % 5)));
        }
        return new String(encodedChars).intern();
    }
}
