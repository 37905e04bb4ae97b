/*
 * Finds which registered ExitCallRule applies to an intercepted method, using a static rule list
 * that ExitCallRuleBinder sets. When the invocation has a target object, the rule's match type
 * decides how the object's runtime class is compared. Without a target, the class and method names
 * are compared as plain strings. The first rule in list order that matches wins.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Matches exit-call rules to methods
 */
public class ExitCallRuleMatcher {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * Shared across all callers and replaced as a whole by setRules; it is null until setRules is
     * called.
     */
    private static List<ExitCallRule> rules;

    public static void setRules(List<ExitCallRule> rulesArg) {
        rules = rulesArg;
    }

    /**
     * Returns null before setRules is called or when no rule matches. With AgentFlags.secondary
     * set, only the first rule is tried.
     */
    public static ExitCallRule findRule(MethodExecutionEnvironment mee) {
        boolean flag = AgentFlags.secondary;
        if (null == rules) {
            return null;
        }

        for (ExitCallRule rule : rules) {
            // With a target object, its runtime class is used, so a rule on a base type can match
            // a call on a subclass instance.
            if (null != mee.getInvokedObject()) {
                if (matches(mee.getInvokedObject().getClass(), mee.getMethodName(),
                        rule)) {
                    return rule;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[1] + mee.getClassName()
                            + strings[0] + mee.getMethodName() + "");
                }
                // Without a target, both names must match exactly, whatever the rule's match type.
                if (matchesNames(mee.getClassName(), mee
                        .getMethodName(), rule)) {
                    return rule;
                }
            }
            if (flag) {
                break;
            }
        }
        return null;
    }

    /**
     * Both parts must hold, and the method name is compared exactly with no pattern support.
     * Example: a rule for class name Base with the subclass match type and method send matches a
     * Child instance calling send when Child extends Base.
     */
    public static boolean matches(Class c, String methodName, ExitCallRule rule) {
        if (matchesClass(c, rule) && rule.getMethodName().equals(methodName)) {
            return true;
        }
        return false;
    }

    private static boolean matchesClass(Class c, ExitCallRule rule) {
        // MatcherSwitchMap.matchTypes maps the enum ordinal to a case: 1 is exact class name, 2 is
        // subclass, 3 is implemented interface and 4 is annotation. Any other value never matches.
        switch (MatcherSwitchMap.matchTypes[rule.getMatchType().ordinal()]) {
            case 1:
                return (rule.getClassName().equals(c.getName()));
            case 2:
                return ReflectionUtil.isSubclassOf(c, rule.getClassName());
            case 3:
                return ReflectionUtil.implementsInterface(c, rule.getClassName());
            case 4:
                return ReflectionUtil.hasAnnotation(c, rule.getClassName());
            default:
                break;
        }
        return false;
    }

    private static boolean matchesNames(String className, String methodName, ExitCallRule rule) {
        if (rule.getClassName().equals(className)
                && rule.getMethodName().equals(methodName)) {
            return true;
        }
        return false;
    }

    private static final String[] strings;

    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length == 1)
            c[0] ^= 0x72;
        return c;
    }

    private static String decodeString(char decodeChars[]) {
        int j = decodeChars.length;
        char out[] = decodeChars;
        for (int k = 0; j > k; k++) {
            char ch = out[k];
            int keyStore = 0;
            switch (k % 5) {
                case 0:
                    keyStore = 65;
                    break;
                case 1:
                    keyStore = 72;
                    break;
                case 2:
                    keyStore = 28;
                    break;
                case 3:
                    keyStore = 6;
                    break;
                case 4:
                    keyStore = 114;
                    break;
            }
            out[k] = (char) (ch ^ keyStore);
        }

        return (new String(out)).intern();
    }

    static {
        String str[] = new String[2];
        str[0] = decodeString(decodeChars(""));
        str[1] = decodeString(decodeChars(""));
        strings = str;
    }
}
