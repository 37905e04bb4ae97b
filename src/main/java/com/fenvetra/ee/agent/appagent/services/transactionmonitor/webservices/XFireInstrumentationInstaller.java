/*
 * Adds a class match rule and three class hook bindings to an instrumentation context, with class
 * and field names taken from configuration. install first calls loadConfiguration to fill
 * requestFieldName, responseFieldName and targetClassName, each paired with a decoded default. It
 * then checks that the request, response and helper classes are loadable, unless the context class
 * has no class loader. When the check passes, install registers the target class rule, opens a
 * session, adds one binding per configured name and commits; a commit failure is logged, not
 * thrown. loadConfiguration is called only from install, so the three name fields stay null until
 * install runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.classloader.ClassAvailability;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHookBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InternalClassName;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodFilter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.ConfigProperties;
import org.apache.log4j.Logger;

/**
 * Installs instrumentation rules on a set of configured classes.
 */

class XFireInstrumentationInstaller {
    private static final Logger logger =
            Logger.getLogger(decode(""));

    /**
     * The same context receives the class rule directly in install and is also wrapped by the
     * session that stages the hook bindings.
     */
    private final InstrumentationContext registry;

    /** Read from configuration in {@link #loadConfiguration()}. */
    private String requestFieldName;

    /** Read from configuration in {@link #loadConfiguration()}. */
    private String responseFieldName;

    /** Read from configuration in {@link #loadConfiguration()}. */
    private String targetClassName;

    private final InstrumentationSession instrumentationService;

    private static final String requestFieldKey = decode("");
    private static final String responseFieldKey = decode("");
    private static final String classNameKey = decode("");
    private static final String requestFieldDefault = decode("");
    private static final String responseFieldDefault = decode("");
    private static final String classNameDefault = decode("");
    /**
     * Both filters are static, so the three bindings built in install share them.
     */
    private static final MethodFilter argumentMatcher = new DefaultMethodFilter();
    private static final ClassFilter returnMatcher = new ClassFilter();
    private static final String helperClassName = decode("");
    private static final String helperMethodName = decode("");
    private static final String requestClassName = decode("");
    private static final String requestMethodName = decode("");
    private static final String responseClassName = decode("");
    private static final String errorMessage = decode("");
    private static final String responseMethodName = decode("");

    /**
     * Construction only stores the context and creates the session; no configuration is read until
     * install.
     */
    XFireInstrumentationInstaller(InstrumentationContext registry) {
        this.registry = registry;
        instrumentationService = new InstrumentationSession(
                logger, registry);
    }

    /**
     * Installs the configured instrumentation rules.
     */
    void install() {
        // Configuration is read again on every install call, so property changes made between
        // calls are picked up.
        loadConfiguration();

        // A boot-loaded context skips the availability check.
        boolean instrument = true;

        // Check that the referenced classes are available
        if (registry.getClass().getClassLoader() != null) {
            // All three classes must be available; if any one is missing, install adds neither the
            // class rule nor any binding.
            instrument = ClassAvailability.isAvailable(requestClassName)
                    && ClassAvailability.isAvailable(responseClassName)
                    && ClassAvailability.isAvailable(helperClassName);
        }

        // The configured class name uses dots, while the match rule is given the slash-separated
        // form, e.g. a.b.C becomes a/b/C.
        if (instrument) {
            // Select target class
            registry.getClassRules().addRule(new ClassMatchRule(
                    new StringMatch(
                            StringMatchType.EQUALS,
                            targetClassName.replace('.', '/'))));

            // The class rule goes straight into the context's rules, while the three bindings
            // below are staged in the session between begin and commit.
            instrumentationService.begin();

            // Add a set of instrumentation methods
            final ClassHookBinding rule1 =
                    new ClassHookBinding(
                            new InternalClassName(requestFieldName),
                            argumentMatcher,
                            returnMatcher,
                            new String[]{requestClassName},
                            new String[]{requestMethodName});
            // Each binding pairs one configured name with one fixed class and method name: the
            // request and response field names go with the request and response classes, and the
            // target class name goes with the helper class and method.
            final ClassHookBinding rule2 =
                    new ClassHookBinding(
                            new InternalClassName(responseFieldName),
                            argumentMatcher,
                            returnMatcher,
                            new String[]{responseClassName},
                            new String[]{responseMethodName});
            final ClassHookBinding rule3 =
                    new ClassHookBinding(
                            new InternalClassName(targetClassName),
                            argumentMatcher,
                            returnMatcher,
                            new String[]{helperClassName},
                            new String[]{helperMethodName});

            instrumentationService.add(rule1);
            instrumentationService.add(rule2);
            instrumentationService.add(rule3);

            // A failed commit is logged with errorMessage and not rethrown, so install returns
            // normally either way.
            try {
                instrumentationService.commit();
            } catch (InstrumentationException e) {
                e.log(logger, errorMessage);
            }
        }
    }

    /**
     * Load config properties
     */
    private void loadConfiguration() {
        // Each lookup passes its own default constant, and the three reads do not depend on one
        // another.
        requestFieldName = ConfigProperties.getProperty(requestFieldKey, requestFieldDefault);
        responseFieldName = ConfigProperties.getProperty(responseFieldKey, responseFieldDefault);
        targetClassName = ConfigProperties.getProperty(classNameKey, classNameDefault);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String str)
    {
        // A one-character string gets an extra XOR first; then each character is XORed with one of
        // five keys picked by index modulo 5, and the result is interned.
        char cArr[] = str.toCharArray();
        if (cArr.length == 1)
        {
            cArr[0] ^= 0x15;
        }

        for (int j = 0; j < cArr.length; j++)
        {
            int key;
            switch (j % 5)
            {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 21;
                    break;
            }
            cArr[j] ^= key;
        }

        String s = new String(cArr);
        return s.intern();
    }

}
