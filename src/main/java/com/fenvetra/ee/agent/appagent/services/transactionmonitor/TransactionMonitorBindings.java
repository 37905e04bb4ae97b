/*
 * Manages the interceptor bindings that route matched methods to TransactionInterceptor.
 * initialize must run first: it creates the InstrumentationSession, binds a TransactionInterceptor
 * instance and, when enabled, adds the default bindings inside one begin/commit pair. A later
 * change of state through setEnabled reapplies the bindings in a fresh session transaction.
 * registerFromArray replaces the extra bindings, which registerDefaults adds after the built-in
 * ones. Method names, classes and log messages come from the STRINGS table, which is filled at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Binds interceptors for capturing transactions.
 */
public class TransactionMonitorBindings {

    private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));

    private boolean enabled = true;          // Might be disabled from config, 'on' by default
    private InstrumentationSession registry; // Session used to add and remove interceptor bindings
    private List<InterceptorBinding> definitions; // Extra bindings registered on top of the defaults

    public void start() {
        new ConfigPropertyListener(this).registerListener();
    }

    public void applyConfig(ConfigData configData) {
        // The current value is passed as the second argument. Only the field changes here: unlike
        // setEnabled, the interceptor switch and the bindings are left as they are.
        enabled = StringUtils.parseBoolean(configData.getProperties().get(STRINGS[8]), enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        // The method acts only on a real change, so repeated calls with the same value do not
        // rebuild the bindings. The interceptor's static switch is updated before reapply so it
        // already matches the new state.
        if (enable != enabled) {
            enabled = enable;
            TransactionInterceptor.setEnabled(enable);
            reapply();
        }
    }

    /**
     * The method is synchronized so it cannot interleave with registerFromArray, which holds the
     * same lock. It needs registry, so initialize must have run first. commit sits in finally so
     * the session transaction is closed even when adding or removing a binding throws; an
     * InstrumentationException is logged with the class's simple name plus a suffix.
     */
    private synchronized void reapply() {
        boolean flag = AgentFlags.flowFlag;
        try {
            registry.begin();
            try {
                if (!enabled) {
                    // Removals go through a copy so they do not change the collection being
                    // walked.
                    Collection<InterceptorBinding> target = new ArrayList<InterceptorBinding>(registry.getBindings());
                    for (InterceptorBinding def : target) {
                        registry.removeBinding(def);

                        if (flag)
                            break;
                    }

                    if (flag == true)
                        registerDefaults();
                } else {
                    registerDefaults();
                }
            } finally {
                registry.commit();
            }
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + STRINGS[0]);
        }
    }

    public void initialize(InstrumentationContext context) {
        boolean flag = AgentFlags.flowFlag;
        // The session gets this class's logger and the given context. The interceptor instance is
        // handed to the fast-interceptor registry before any binding is added.
        registry = new InstrumentationSession(logger, context);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionInterceptor());

        if (enabled) {
            try {
                registry.begin();
                try {
                    registerDefaults();
                } finally {
                    registry.commit();
                }
            } catch (InstrumentationException e) {
                e.log(logger, getClass().getSimpleName() + STRINGS[22]);
            }
        }

        // This runs whether or not the defaults were added, so the interceptor's switch always
        // ends up matching enabled.
        TransactionInterceptor.setEnabled(enabled);

        if (AgentFlags.flowToggle) {
            AgentFlags.flowFlag = !flag;
        }
    }

    private void registerDefaults() {
        boolean flag = AgentFlags.flowFlag;
        // The built-in bindings go first, and the extras from registerFromArray follow. The extras
        // are read under the lock so a concurrent registerFromArray cannot swap the list in the
        // middle of the loop.
        registerInterceptorPoint();
        registerPageHooks();
        registerLoadHooks();
        registerCompletionHooks();
        synchronized (this) {
            if (definitions != null) {
                for (InterceptorBinding definition : definitions) {
                    this.registry.addBinding(definition);

                    if (flag)
                        break;
                }
            }
        }
    }

    private void registerInterceptorPoint() {
        // This is the only hook whose MethodSignature carries a two-element array; the other hooks
        // use either a name array or an empty array.
        MethodSignature signature = new MethodSignature(STRINGS[18], STRINGS[10], new String[]{STRINGS[19], STRINGS[21]});
        MethodMatchRule matchRule = new MethodMatchRule(STRINGS[20], signature);
        InterceptorBinding definition = new InterceptorBinding(matchRule, TransactionInterceptor.class);
        registry.addBinding(definition);
    }

    private void registerPageHooks() {
        // The first rule uses the single-element String array form; the second uses a
        // MethodSignature with an empty array.
        MethodMatchRule m1 = new MethodMatchRule(STRINGS[11], new String[]{STRINGS[12]});
        InterceptorBinding b1 = new InterceptorBinding(m1, TransactionInterceptor.class);
        registry.addBinding(b1);

        MethodSignature m2Sig = new MethodSignature(STRINGS[6], STRINGS[10], new String[0]);
        MethodMatchRule m2 = new MethodMatchRule(STRINGS[9], m2Sig);
        InterceptorBinding b2 = new InterceptorBinding(m2, TransactionInterceptor.class);
        registry.addBinding(b2);
    }

    private void registerLoadHooks() {
        // Both rules use the one-element array form. STRINGS[6] appears here as an array entry,
        // while elsewhere it is the first MethodSignature argument.
        MethodMatchRule m3 = new MethodMatchRule(STRINGS[7], new String[]{STRINGS[6]});
        InterceptorBinding b3 = new InterceptorBinding(m3, TransactionInterceptor.class);
        registry.addBinding(b3);

        MethodMatchRule m4 = new MethodMatchRule(STRINGS[5], new String[]{STRINGS[4]});
        InterceptorBinding b4 = new InterceptorBinding(m4, TransactionInterceptor.class);
        registry.addBinding(b4);
    }

    private void registerCompletionHooks() {
        // The four bindings below are built the same way, each from a MethodSignature with
        // STRINGS[10] second and an empty array. They differ in the rule's first argument, and the
        // second one also differs in the signature's first argument.
        MethodSignature m5Sig = new MethodSignature(STRINGS[6], STRINGS[10], new String[]{});
        MethodMatchRule m5 = new MethodMatchRule(STRINGS[14], m5Sig);
        InterceptorBinding b5 = new InterceptorBinding(m5, TransactionInterceptor.class);
        registry.addBinding(b5);

        MethodSignature m6Sig = new MethodSignature(STRINGS[15], STRINGS[10], new String[]{});
        MethodMatchRule m6 = new MethodMatchRule(STRINGS[13], m6Sig);
        InterceptorBinding b6 = new InterceptorBinding(m6, TransactionInterceptor.class);
        registry.addBinding(b6);

        MethodSignature m7Sig = new MethodSignature(STRINGS[6], STRINGS[10], new String[]{});
        MethodMatchRule m7 = new MethodMatchRule(STRINGS[17], m7Sig);
        InterceptorBinding b7 = new InterceptorBinding(m7, TransactionInterceptor.class);
        registry.addBinding(b7);

        MethodSignature m8Sig = new MethodSignature(STRINGS[6], STRINGS[10], new String[]{});
        MethodMatchRule m8 = new MethodMatchRule(STRINGS[16], m8Sig);
        InterceptorBinding b8 = new InterceptorBinding(m8, TransactionInterceptor.class);
        registry.addBinding(b8);
    }

    synchronized void registerFromArray(String[][] methods) {
        boolean flag = AgentFlags.flowFlag;
        // The list is replaced rather than appended to, so a second call drops the extras from
        // earlier calls.
        definitions = new ArrayList<InterceptorBinding>();
        for (String[] method : methods) {
            // Each row needs at least two entries: index 0 becomes the rule's first argument and
            // index 1 goes into its one-element array. Further entries are ignored, and a shorter
            // row throws ArrayIndexOutOfBoundsException. For example, {{"a","b"}} yields one
            // binding and one log line.
            MethodMatchRule matchRule = new MethodMatchRule(method[0], new String[]{method[1]});
            InterceptorBinding def = new InterceptorBinding(matchRule, TransactionInterceptor.class);
            definitions.add(def);
            logger.info(STRINGS[3] + method[0] + STRINGS[1] + method[1] + STRINGS[2]);

            if (flag) {
                AgentFlags.flowToggle = !AgentFlags.flowToggle;
                break;
            }
        }

        // This runs even for an empty array, so the new, possibly empty, list is applied at once.
        reapply();
    }

    /**
     * Entries are read by index throughout, so their order here fixes what each index means. The
     * logger above builds its name directly through decodeString, so it does not depend on this
     * table, which is initialized later.
     */
    private static final String[] STRINGS = {decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars(""))};

    private static char[] encodeChars(String s) {
        // The first character is masked only when s has exactly one character; longer strings pass
        // through unchanged before decodeString applies its own keys.
        char[] chars = s.toCharArray();
        // Strings shorter than two characters get an extra mask on the first character
        if (chars.length == 1) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // The key pattern repeats every five characters; for example, index 7 uses the case-2 key.
        // The array is changed in place, and the result is interned so equal strings share one
        // instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
