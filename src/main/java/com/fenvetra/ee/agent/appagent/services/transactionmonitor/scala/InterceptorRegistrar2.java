/*
 * Installs Play and Akka interceptors in two phases. registerInterceptors binds one instance each
 * of four interceptor classes into the fast interceptor registry. start opens an
 * InstrumentationSession and adds method-match bindings that route matched methods to
 * PlayEntryInterceptor. It then adds further rules from AdditionalMatchRules and commits
 * everything. A commit failure is logged with errorContext rather than thrown, so the caller
 * carries on without those bindings. The session is created in the constructor, so begin, both
 * rule sources and commit all act on the same session.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class InterceptorRegistrar2
{
    private static final String firstName;
    private static final String firstValue;
    private static final String secondName;
    private static final String secondValue;
    private static final String errorContext;
    /**
     * Collects the bindings added between begin and commit.
     */
    private final InstrumentationSession registry;

    public InterceptorRegistrar2(Logger logger, InstrumentationContext ic)
    {
        this.registry = new InstrumentationSession(logger, ic);
    }

    public void registerInterceptors()
    {
        boolean check = AgentFlags.bindingCheck;
        // Instances are bound here, apart from the match rules added in start, which name only the
        // PlayEntryInterceptor class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PlayEntryInterceptor());

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AkkaActorConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AkkaConsumerInterceptor());

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PlayJavaHttpErrorInterceptor());
        if (check) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    public void start(Logger logger)
    {
        // begin is called before any binding is added and commit after all of them, bracketing
        // both this class's rules and AdditionalMatchRules.
        this.registry.begin();

        registerMatchRules();

        AdditionalMatchRules.register(this.registry);
        try
        {
            // An InstrumentationException is caught and logged, so a failed commit does not
            // propagate to start's caller.
            this.registry.commit();
        } catch (InstrumentationException e) {
            e.log(logger, errorContext);
        }
    }

    private void registerMatchRules()
    {
        registerRule(firstName, firstValue);

        registerRule(secondName, secondValue);
    }

    /**
     * The call sites pass each *Name constant as value, which becomes the rule's first argument,
     * and each *Value constant as methodName. For example, registerRule(firstName, firstValue)
     * matches methods whose name equals firstValue exactly.
     */
    private void registerRule(String value, String methodName)
    {
        StringMatch match = new StringMatch(StringMatchType.EQUALS, methodName);
        MethodMatchRule rule = new MethodMatchRule(value, match);

        // Every rule built here binds to the PlayEntryInterceptor class.
        InterceptorBinding binding = new InterceptorBinding(rule, PlayEntryInterceptor.class);
        this.registry.addBinding(binding);
    }

    // XOR-decodes the string constants with a five-character key
    static
    {
        // All five constants are decoded by the same loop with the same key, with char i XORed
        // against key position i % 5. secondValue is decoded before secondName.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ((char) (chars[i] ^ "JV(2}".charAt(i % 5)));
        }
        errorContext = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ((char) (chars[i] ^ "JV(2}".charAt(i % 5)));
        }
        firstName = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ((char) (chars[i] ^ "JV(2}".charAt(i % 5)));
        }
        firstValue = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ((char) (chars[i] ^ "JV(2}".charAt(i % 5)));
        }
        secondValue = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ((char) (chars[i] ^ "JV(2}".charAt(i % 5)));
        }
        secondName = new String(chars).intern();
    }
}
