/*
 * Decides whether a method execution matches a ClassInterceptionRule by class, method name and
 * parameter values. matchesEnvironment picks the path. With an invoked object, the object's
 * runtime class is checked against the rule's match type: exact name, subclass, interface or
 * annotation. With no invoked object, only the class name string is compared for equality. Both
 * paths then require an equal method name and matching parameter values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class RuleMatcher {
    private static final Logger logger;

    private static final String[] strings;
    static {
        strings = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };

        logger = org.apache.log4j.Logger.getLogger(decodeString(decodeChars("")));
    }

    public static boolean matchesEnvironment(MethodExecutionEnvironment env, ClassInterceptionRule rule) {
        if (env.getInvokedObject() != null) {
            return matchesMethod(env.getInvokedObject().getClass(), env.getMethodName(), env.getParamValues(), rule);
        } else {
            logger.debug(strings[0] + env.getClassName() + strings[1] + env.getMethodName() + "");
            return matchesClassAndMethod(env.getClassName(), env.getMethodName(), env.getParamValues(), rule);
        }
    }

    /**
     * The checks short-circuit left to right, so matchesType, and its debug message, always runs
     * first, even when the method name differs.
     */
    public static boolean matchesMethod(Class methodClass, String methodName, Object[] paramValues, ClassInterceptionRule rule) {
        return matchesType(methodClass,rule) && rule.getMethodName().equals(methodName) && matchesParams(paramValues, rule);
    }

    /**
     * Compares each element of paramValues with the rule value at the same index, calling equals
     * on the rule's value. Extra rule values are ignored, so rule [a, b, c] against params [a, b]
     * gives true. An empty paramValues gives true. A rule with fewer values throws
     * IndexOutOfBoundsException, and a null rule value throws NullPointerException.
     */
    private static boolean matchesParams(Object[] paramValues, ClassInterceptionRule rule) {
        for (int i = 0; i < paramValues.length; i++) {
            if (!rule.getParameterValues().get(i).equals(paramValues[i])) {
                return false;
            }
            // When AgentFlags.paramLoopFlag is nonzero, only the first parameter is compared.
            if (AgentFlags.paramLoopFlag != 0) {
                break;
            }
        }
        return true;
    }

    private static boolean matchesType(Class methodClass, ClassInterceptionRule rule) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + methodClass.getName() + strings[3] + rule.getMatchType() + "");
        }
        // matchTypeCases turns the rule's match-type ordinal into a case number from 1 to 4. Any
        // other number returns false.
        switch(MatchTypeOrdinals.matchTypeCases[rule.getMatchType().ordinal()]) {
            case 1: return rule.getClassName().equals(methodClass.getName());
            case 2: return ReflectionUtil.isSubclassOf(methodClass,rule.getClassName());
            case 3: return ReflectionUtil.implementsInterface(methodClass, rule.getClassName());
            case 4: return ReflectionUtil.hasAnnotation(methodClass, rule.getClassName());
            default: return false;
        }
    }

    /**
     * Without a runtime class, only exact name equality is possible, so subclass, interface and
     * annotation rules match only when the rule's class name equals className.
     */
    private static boolean matchesClassAndMethod(String className, String methodName, Object[] paramValues, ClassInterceptionRule rule) {
        return (rule.getClassName().equals(className) && rule.getMethodName().equals(methodName) && matchesParams(paramValues, rule));
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed, by XOR with 125.
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 125));
        }
        return chars;
    }

    // XOR with a repeating five-character key
    private static String decodeString(char[] chars) {
        int len$ = chars.length;
        // Each char is XORed in place with the key char at i % 5, and the result is interned.
        for (int i = 0; len$ > i; i++) chars[i] = ((char) (chars[i] ^ "\002\011\167\024\175".charAt(i % 5)));
        return new String(chars).intern();
    }
}
