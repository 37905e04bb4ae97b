/*
 * Installs and removes the bytecode interceptors used while the node name is being discovered. The
 * constructor registers one instance each of the listener and bind interceptors. bind() adds class
 * rules for two class names, then commits four bindings in one session: for each class, one
 * no-argument method goes to the listener interceptor and the bindingRules methods go to the bind
 * interceptor. unbind() removes the same four in a new session, so it depends on bind having built
 * them. Instrumentation failures are logged, not thrown.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Binds the self-service interceptors while node name discovery runs
 */
class InterceptorBinder {
    private static final Logger logger;
    private static final String matchValueA;
    private static final String matchValueB;
    private static final MethodSignature ruleA;
    private static final MethodSignature ruleB;
    private static final MethodSignature ruleC;
    private static final MethodSignature ruleD;
    /**
     * ruleD and ruleC share their first two arguments and differ only in parameter lists of one
     * and two entries, so one MethodMatchRule covers both.
     */
    private static final List<MethodSignature> bindingRules;
    private static final String[] strings;

    /**
     * Stays null if bind failed before creating it, which makes unbind skip.
     */
    private InstrumentationSession bindingSession;
    private InterceptorBinding entryBindingA;
    private InterceptorBinding entryBindingB;
    private InterceptorBinding exitBindingA;
    private InterceptorBinding exitBindingB;

    static {
        // Eight entries, indexed by every later strings[...] use in this class.
        String[] values = new String[8];
        matchValueA = decodeString(prepareChars(""));
        matchValueB = decodeString(prepareChars(""));
        values[0] = decodeString(prepareChars(""));
        values[1] = decodeString(prepareChars(""));
        values[2] = decodeString(prepareChars(""));
        values[3] = decodeString(prepareChars(""));
        values[4] = decodeString(prepareChars(""));
        values[5] = decodeString(prepareChars(""));
        values[6] = decodeString(prepareChars(""));
        values[7] = decodeString(prepareChars(""));
        strings = values;
        logger = Logger.getLogger(decodeString(prepareChars("")));
        // ruleA and ruleB share their first argument, differ in the second and take no parameters.
        ruleA = new MethodSignature(strings[1], strings[7], new String[0]);
        ruleB = new MethodSignature(strings[1], strings[4], new String[0]);
        ruleC = new MethodSignature(strings[6], strings[3], new String[]{strings[2], strings[5]});
        ruleD = new MethodSignature(strings[6], strings[3], new String[]{strings[2]});
        bindingRules = Arrays.asList(new MethodSignature[]{ruleD, ruleC});
    }

    /**
     * Registers the interceptor instances.
     */
    InterceptorBinder() {
        // Make the interceptors available for binding
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SelfServiceSocketListenerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SelfServiceSocketBindInterceptor());
    }

    void bind() {
        ClassMatchRule classMatchA = new ClassMatchRule(
                new StringMatch(StringMatchType.EQUALS, matchValueA)
        );
        ClassMatchRule classMatchB = new ClassMatchRule(
                new StringMatch(StringMatchType.EQUALS, matchValueB)
        );
        // Prepare for instrumentation
        try {
            // The class rules register both class names with the engine before any method binding
            // refers to them.
            InstrumentationContext context = TransactionMonitorService3.getTransactionMonitor().getBciEngine();
            context.getClassRules().addRule(classMatchA);
            context.getClassRules().addRule(classMatchB);
            entryBindingA = new InterceptorBinding(
                    new MethodMatchRule(matchValueA, ruleA), SelfServiceSocketListenerInterceptor.class
            );
            entryBindingB = new InterceptorBinding(
                    new MethodMatchRule(matchValueA, bindingRules), SelfServiceSocketBindInterceptor.class
            );
            exitBindingA = new InterceptorBinding(
                    new MethodMatchRule(matchValueB, ruleB), SelfServiceSocketListenerInterceptor.class
            );
            exitBindingB = new InterceptorBinding(
                    new MethodMatchRule(matchValueB, bindingRules), SelfServiceSocketBindInterceptor.class
            );
            bindingSession = new InstrumentationSession(logger, context, true);
            // begin and commit bracket all four additions as one change.
            bindingSession.begin();
            bindingSession.addBinding(entryBindingA);
            bindingSession.addBinding(entryBindingB);
            bindingSession.addBinding(exitBindingA);
            bindingSession.addBinding(exitBindingB);
            bindingSession.commit();
        } catch (InstrumentationException e) {
            // Bindings created before the failure stay in their fields; the message is prefixed
            // with this class's simple name.
            e.log(logger, getClass().getSimpleName() + strings[0]);
        }
    }

    void unbind() {
        if (bindingSession != null) {
            try {
                // Removes exactly the four bindings that bind added, in the same session object.
                bindingSession.begin();
                bindingSession.removeBinding(entryBindingA);
                bindingSession.removeBinding(entryBindingB);
                bindingSession.removeBinding(exitBindingA);
                bindingSession.removeBinding(exitBindingB);
                bindingSession.commit();
            } catch (InstrumentationException e) {
                e.log(logger, getClass().getSimpleName() + strings[0]);
            }
        }
    }

    /**
     * Only a one-char string gets an extra XOR with 0x41 before decodeString; longer ones are
     * returned unchanged.
     */
    private static char[] prepareChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    private static String decodeString(char[] array) {
        // Modifies the given array in place with a five-value XOR cycle, then interns the result.
        for (int i = 0, len =  array.length; i < len; i++) {
            array[i] ^= i % 5 == 0 ? 23 :
                        i % 5 == 1 ? 112 :
                        i % 5 == 2 ? 76 :
                        i % 5 == 3 ? 61 :
                        65;
        }
        return new String(array).intern();
    }
}
