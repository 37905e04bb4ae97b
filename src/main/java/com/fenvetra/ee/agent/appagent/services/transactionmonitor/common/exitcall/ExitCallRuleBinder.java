/*
 * Translates ExitCallRules into InterceptorBindings and registers them with the instrumentation
 * context's interceptor registry. It also hands the same rule list to ExitCallRuleMatcher for
 * lookup. Each rule's match type picks the kind of match criteria built from its class name and
 * exact method name. The rule's terminal flag picks whether the exit or the entry interceptor is
 * bound. Construction binds both interceptor classes by name before any rule is registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * The binder that translates a set of ExitCallRules into a set of InterceptorBindings, and deploys them.
 *
 */
public class ExitCallRuleBinder {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private InstrumentationContext context;

    /**
     * Both interceptor classes are bound under their own fully qualified names before any rule is
     * registered.
     */
    public ExitCallRuleBinder(InstrumentationContext context) {
        this.context = context;

        InterceptorClassRegistryBoot.bindClass(EntryInterceptor.class.getName(), EntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ExitInterceptor.class.getName(), ExitInterceptor.class);
    }

    /**
     * The matcher's static list is set before any binding is made, so lookups see the whole list
     * even though rules are bound one by one. With AgentFlags.secondary set, only the first rule
     * is registered.
     */
    public void registerRules(List<ExitCallRule> rules) {
        boolean flag = AgentFlags.secondary;
        ExitCallRuleMatcher.setRules(rules);
        for (ExitCallRule rule : rules) {
            registerRule(rule);
            if (flag) {
                break;
            }
        }
    }

    private void registerRule(ExitCallRule rule) {
        boolean debug = AgentFlags.secondary;
        POJOMatchType matchType = rule.getMatchType();
        String fullClassName = rule.getClassName();
        String fullMethodName = rule.getMethodName();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + matchType + "");
        }

        // RegistrarSwitchMap.matchTypes turns the enum ordinal into a case number; a number
        // outside 1 to 4 registers nothing. Each case returns after registering unless
        // AgentFlags.secondary is set. With that flag set, control falls through, and the later
        // criteria kinds are registered for the same rule too.
        switch (RegistrarSwitchMap.matchTypes[matchType.ordinal()]) {
            case 1:
                MethodMatchRule methodMatchRule = new MethodMatchRule(fullClassName
                        , new StringMatch(StringMatchType.EQUALS, fullMethodName));
                // Writes the class and method to standard output, separately from the logger.
                System.out.println(strings[2] + fullClassName + strings[4] + fullMethodName);
                registerBinding(methodMatchRule, rule.isTerminal());
                if (!debug) {
                    return;
                }
            case 2:
                registerBinding(new ClassMatchRule2(fullClassName
                        , new StringMatch(StringMatchType.EQUALS, fullMethodName)), rule.isTerminal());
                if (!debug) {
                    return;
                }
            case 3:
                registerBinding(new ClassMatchRule3(fullClassName
                        , new StringMatch(StringMatchType.EQUALS, fullMethodName)), rule.isTerminal());
                if (!debug) {
                    return;
                }
            case 4:
                registerBinding(new SuffixMatchRule(fullClassName
                        , new StringMatch(StringMatchType.EQUALS, fullMethodName)), rule.isTerminal());
                break;
        }
    }

    /**
     * A terminal rule binds ExitInterceptor and, unless AgentFlags.secondary is set, nothing else.
     * A non-terminal rule binds EntryInterceptor only. Any Throwable from the registry is logged
     * as a warning and swallowed, so one failing binding does not stop the remaining rules.
     */
    private void registerBinding(MatchCriteria2 matchCriteria, boolean isTerminal) {
        if (isTerminal) {
            InterceptorBinding exitBinding = new InterceptorBinding(matchCriteria
                    , ExitInterceptor.class);
            try {
                context.getInterceptorRegistry().register(exitBinding);
            } catch (Throwable t) {
                logger.warn(strings[0], t);
            }
            if (!AgentFlags.secondary) {
                return;
            }
        }
        InterceptorBinding entryBinding = new InterceptorBinding(matchCriteria
                , EntryInterceptor.class);
        try {
            context.getInterceptorRegistry().register(entryBinding);
        } catch (Throwable t) {
            logger.warn(strings[1], t);
        }
    }

    /**
     * Five log and console texts, filled by the static initializer.
     */
    private final static String[] strings;

    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length == 1)
            c[0] ^= 0x5;
        return c;
    }

    /**
     * XORs each character with a key picked by its position modulo 5 and interns the result.
     */
    private static String decodeString(char decodeChars[]) {
        int j = decodeChars.length;
        char out[] = decodeChars;
        for (int k = 0; j > k; k++) {
            char ch = out[k];
            int keyStore = 0;
            switch (k % 5) {
                case 0:
                    keyStore = 61;
                    break;
                case 1:
                    keyStore = 123;
                    break;
                case 2:
                    keyStore = 86;
                    break;
                case 3:
                    keyStore = 69;
                    break;
                case 4:
                    keyStore = 5;
                    break;
            }
            out[k] = (char) (ch ^ keyStore);
        }

        return (new String(out)).intern();
    }

    static {
        // Runs once at class initialization, before any binder exists.
        String str[] = new String[5];
        str[0] = decodeString(decodeChars(""));
        str[1] = decodeString(decodeChars(""));
        str[2] = decodeString(decodeChars(""));
        str[3] = decodeString(decodeChars(""));
        str[4] = decodeString(decodeChars(""));
        strings = str;
    }
}
