/*
 * Listens for two properties of one service: one holds a list of class and method entries to
 * instrument with DebugPointInterceptor, the other switches an enabled flag. The constructor
 * registers a separate version listener for a third property and this object for the other two,
 * and binds the interceptor class so rules can name it. A change either rebuilds every
 * instrumentation rule through the InstrumentationSession or updates the flag. isEnabled reads
 * that flag through an AtomicBoolean.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionMonitorConfigurator2 implements ServicePropertyListener {

    /**
     * Index 2 is the first argument to both listener registrations, 0 is the property watched by
     * the version listener, 1 and 3 are the two properties handled here, and 4 to 7 are prefixes
     * for log and error messages.
     */
    private static final String[] decodedStrings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    public static final String EMPTY_VALUE = "";

    private final VersionPropertyListener propertyListener;
    private final InstrumentationSession ruleManager;
    private final AtomicBoolean enabled;

    public TransactionMonitorConfigurator2(IConfigManager configManager, InstrumentationContext context) {
        propertyListener = new VersionPropertyListener();
        enabled = new AtomicBoolean(true);
        configManager.registerConfigPropertyChangeListener(decodedStrings[2], decodedStrings[0], propertyListener);
        configManager.registerConfigPropertyChangeListener(decodedStrings[2], new String[] {decodedStrings[1], decodedStrings[3]}, this);
        ruleManager = new InstrumentationSession(logger, context);
        InterceptorClassRegistryBoot.bindClass(DebugPointInterceptor.class.getName(), DebugPointInterceptor.class);
    }

    /**
     * Applies only the enabled flag from a full property load; the rule list is acted on only
     * through servicePropertyChanged. A null property map or a missing value keeps the current
     * flag.
     */
    public void onPropertiesLoaded(ConfigData configData) {
        Map props = configData.getProperties();
        if (props == null) {
            return;
        }
        String value = (String) props.get(decodedStrings[3]);
        if (value != null) {
            updateEnabled(value);
        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        try {
            if (propertyName.equals(decodedStrings[1])) {
                // Existing bindings are reset before the empty check, so an empty value drops the
                // old rules and returns without adding new ones or calling commit.
                ruleManager.reset();
                if (StringUtils.isEmpty(propertyValue)) {
                    return;
                }
                String[] exitCalls = StringUtils.split(propertyValue);
                if (logger.isDebugEnabled()) {
                    logger.debug(decodedStrings[4] + Arrays.toString(exitCalls));
                }
                String[] stringArray = exitCalls;
                int arrayLength = stringArray.length;
                for (int i = 0; i < arrayLength; i++) {
                    String exitCall = stringArray[i];
                    // Each entry is split at the first EMPTY_VALUE: the text before it becomes the
                    // class name, and the text after it, skipping one character, becomes the
                    // method and signature.
                    String className = exitCall.substring(0, exitCall.indexOf(EMPTY_VALUE));
                    String classMethodAndSignature = exitCall.substring(exitCall.indexOf(EMPTY_VALUE) + 1);
                    ClassInterceptionRule rule = new ClassInterceptionRule(POJOMatchType.MATCHES_CLASS, className, classMethodAndSignature, null, DebugPointInterceptor.class);
                    ruleManager.addBinding(rule);
                    logger.info(decodedStrings[5] + className + EMPTY_VALUE + classMethodAndSignature);
                }
                // All bindings are applied in one commit after the loop. An
                // InstrumentationException from any step is logged with this class's simple name,
                // and nothing is rethrown.
                ruleManager.commit();
            } else if (propertyName.equals(decodedStrings[3])) {
                updateEnabled(propertyValue);
            }
        } catch (InstrumentationException e) {
            e.log(logger, ((Object) this).getClass().getSimpleName() + decodedStrings[6]);
        }
    }

    private void updateEnabled(final String propertyValue) {
        // The current flag is passed as the fallback value to parseBoolean.
        boolean isEnabled = StringUtils.parseBoolean(propertyValue, enabled.get());
        enabled.set(isEnabled);
        logger.info(decodedStrings[7] + enabled.get() + EMPTY_VALUE);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public int getVersion() {
        return propertyListener.getVersion();
    }

    /**
     * A one-character input has that character XORed with 110 before decodeString runs; input of
     * any other length is returned unchanged.
     */
    private static char[] decodeChars(String in) {
        char[] out = in.toCharArray();
        if (out.length == 1) {
            out[0] ^= 110;
        }
        return out;
    }

    /**
     * Works in place on the given array: each character is XORed with one of five values chosen by
     * its index modulo 5, and the result is interned.
     */
    private static String decodeString(char[] in) {
        char out[] = in;
        for (int i = 0, l = out.length; i < l; i++) {
            char c = out[i];
            int energy = 110;
            switch (i % 5) {
                case 0:
                    energy = 39;
                    break;
                case 1:
                    energy = 11;
                    break;
                case 2:
                    energy = 108;
                    break;
                case 3:
                    energy = 98;
                    break;
                case 4:
                    energy = 110;
                    break;
                default:
            }
            out[i] = (char) (c ^ energy);
        }
        return new String(out).intern();
    }
}
