/*
 * Registers which classes and methods receive which interceptor classes. The constructor binds
 * five interceptor classes by name in InterceptorClassRegistryBoot and builds a separate
 * InstrumentationSession as delegate. registerMatchRules opens that delegate with begin, adds five
 * start bindings and three end bindings, and commits them together. Every class and method name
 * the rules use is a static constant computed at class initialization by getConstantText.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkingThreadContinuationInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNameRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class InterceptorRegistrar extends InstrumentationSession {

    private static final Logger logger;
    /**
     * Package-private, like classKey, so other classes in this package can read it.
     */
    static final String targetClassName;
    private static final String firstMethodName;
    private static final String secondMethodName;
    static final String classKey;
    private static final String openMethodName;
    private static final String closeMethodName;
    private static final String callMethodName;
    private static final String closeInterceptorClass;
    private static final String closeMethodValue;
    private static final String callClassName;
    /**
     * Its field initializer runs before the static block because it comes first in the source.
     * getConstantText reads no other static field, so this value does not depend on the block.
     */
    private static final String callClassNameAlt = getConstantText(getConstantTokenArray(""));
    private static final String callMethodValue;
    /**
     * Every binding goes to this delegate, not to the inherited session, although both are built
     * from the same logger and context.
     */
    private final InstrumentationSession delegate;

    static {
        targetClassName = getConstantText(getConstantTokenArray(""));

        callMethodName = getConstantText(getConstantTokenArray(""));

        classKey = getConstantText(getConstantTokenArray(""));

        closeMethodValue = getConstantText(getConstantTokenArray(""));

        closeInterceptorClass = getConstantText(getConstantTokenArray(""));

        callMethodValue = getConstantText(getConstantTokenArray(""));

        callClassName = getConstantText(getConstantTokenArray(""));


        openMethodName = getConstantText(getConstantTokenArray(""));


        closeMethodName = getConstantText(getConstantTokenArray(""));


        firstMethodName = getConstantText(getConstantTokenArray(""));


        secondMethodName = getConstantText(getConstantTokenArray(""));

        Logger classLogger = Logger.getLogger(getConstantText(getConstantTokenArray("")));

        logger = classLogger;
    }

    /**
     * Registers each interceptor class under its fully qualified name, covering every class the
     * bindings below refer to.
     */
    public InterceptorRegistrar(InstrumentationContext instr_context)
    {
        super(logger, instr_context);

        InterceptorClassRegistryBoot.bindClass(WebSocketOnOpenInterceptor.class.getName(), WebSocketOnOpenInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketOnCloseInterceptor.class.getName(), WebSocketOnCloseInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(EntryInterceptor2.class.getName(), EntryInterceptor2.class);
        InterceptorClassRegistryBoot.bindClass(ForkingThreadContinuationInterceptor.class.getName(), ForkingThreadContinuationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketInterceptor.class.getName(), WebSocketInterceptor.class);

        delegate = new InstrumentationSession(logger, instr_context);

        // Each construction increments AgentFlags.instanceCounter only while
        // AgentFlags.countingEnabled is set.
        if (AgentFlags.countingEnabled) {
            AgentFlags.instanceCounter++;
        }
    }

    /**
     * begin runs before any binding is added and commit after all of them. A commit failure is
     * logged under this class's simple name and not rethrown, so callers cannot tell whether the
     * bindings were applied.
     */
    public void registerMatchRules() {
        delegate.begin();
        registerStartRules();
        registerEndRules();
        try {
            delegate.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName());
        }
    }

    /**
     * Adds five bindings. openMethodName goes to WebSocketOnOpenInterceptor under a
     * SuffixMatchRule on classKey. closeMethodName under a ClassMatchRule2 on classKey, and
     * closeMethodValue under a ClassMatchRule3 on closeInterceptorClass, both go to
     * WebSocketOnCloseInterceptor. Two EQUALS matches on targetClassName send firstMethodName to
     * EntryInterceptor2 and secondMethodName to ForkingThreadContinuationInterceptor.
     */
    private void registerStartRules() {
        MethodNameRule method_name_rule = new MethodNameRule(openMethodName);
        SuffixMatchRule class_suffix_rule = new SuffixMatchRule(classKey, method_name_rule);
        InterceptorBinding interceptor_binding = new InterceptorBinding(class_suffix_rule, WebSocketOnOpenInterceptor.class);
        delegate.addBinding(interceptor_binding);

        // classKey is used here with ClassMatchRule2 rather than SuffixMatchRule, so the open and
        // close bindings use different rule types on the same key.
        method_name_rule = new MethodNameRule(closeMethodName);
        ClassMatchRule2 class_match_rule = new ClassMatchRule2(classKey, method_name_rule);
        InterceptorBinding cmtd_interceptor_binding = new InterceptorBinding(class_match_rule, WebSocketOnCloseInterceptor.class);
        delegate.addBinding(cmtd_interceptor_binding);

        ClassMatchRule3 class_name_match = new ClassMatchRule3(closeInterceptorClass, new StringMatch(StringMatchType.EQUALS, closeMethodValue));
        InterceptorBinding closure_interceptor_binding = new InterceptorBinding(class_name_match, WebSocketOnCloseInterceptor.class);
        delegate.addBinding(closure_interceptor_binding);

        class_match_rule = new ClassMatchRule2(targetClassName, new StringMatch(StringMatchType.EQUALS, firstMethodName));
        InterceptorBinding init_interceptor_binding = new InterceptorBinding(class_match_rule, EntryInterceptor2.class);
        delegate.addBinding(init_interceptor_binding);

        class_match_rule = new ClassMatchRule2(targetClassName, new StringMatch(StringMatchType.EQUALS, secondMethodName));
        InterceptorBinding run_interceptor_binding = new InterceptorBinding(class_match_rule, ForkingThreadContinuationInterceptor.class);
        delegate.addBinding(run_interceptor_binding);
    }

    /**
     * Three bindings lead to WebSocketInterceptor. Two match the same callMethodValue on
     * callClassName and on callClassNameAlt, and the third matches callMethodName under a
     * SuffixMatchRule on classKey.
     */
    private void registerEndRules() {
        ClassMatchRule2 class_match_rule = new ClassMatchRule2(callClassName, new StringMatch(StringMatchType.EQUALS, callMethodValue));
        InterceptorBinding interceptor_binding = new InterceptorBinding(class_match_rule, WebSocketInterceptor.class);
        delegate.addBinding(interceptor_binding);

        class_match_rule = new ClassMatchRule2(callClassNameAlt, new StringMatch(StringMatchType.EQUALS, callMethodValue));
        interceptor_binding = new InterceptorBinding(class_match_rule, WebSocketInterceptor.class);
        delegate.addBinding(interceptor_binding);

        MethodNameRule method_name_rule = new MethodNameRule(callMethodName);
        SuffixMatchRule class_suffix_rule = new SuffixMatchRule(classKey, method_name_rule);
        InterceptorBinding binding = new InterceptorBinding(class_suffix_rule, WebSocketInterceptor.class);
        this.delegate.addBinding(binding);
    }

    /**
     * A one-character input is XORed with 0x22 here and again with the position-0 key 0x40 in
     * getConstantText.
     */
    private static char[] getConstantTokenArray(String s) {
        char[] buffer = s.toCharArray();

        if (buffer.length == 1) {
            buffer[0] = (char)(buffer[0] ^ 0x22);
        }
        return buffer;
    }

    /**
     * Keys cycle by position modulo 5 as 0x40, 0x14, 0x24, 0x44, 0x22, so position 6 uses 0x14.
     * The result is interned.
     */
    private static String getConstantText(char[] text) {
        for (int n = 0; n < text.length; ++n) {
            char ch = text[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x40; break;
                case 1: key = 0x14; break;
                case 2: key = 0x24; break;
                case 3: key = 0x44; break;
                case 4: key = 0x22;
            }
            text[n] = (char) (ch ^ key);
        }
        return new String(text).intern();
    }
}
