package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.List;

public class ExitCallMatcher {
    private static final Logger LOG;

    private static List<ExitCallRule> rules;

    private static final String[] strings;

    static {
        String[] values = new String[2];
        char[] charArray = "".toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '\u0010';
        }
        int i = 0;
        int length = charArray.length;
        while (length > i) {
            char c = charArray[i];
            char temp;
            switch (i % 5) {
                case 0:
                    temp = '\u0004';
                    break;
                case 1:
                    temp = 'h';
                    break;
                case 2:
                    temp = '#';
                    break;
                case 3:
                    temp = 'E';
                    break;
                default:
                    temp = '\u0010';
                    break;
            }
            charArray[i] = (char) (c ^ temp);
            i += 1;
        }
        values[0] = new String(charArray).intern();
        char[] charArray2 = "".toCharArray();
        if (charArray2.length == 1) {
            charArray2[0] ^= '\u0010';
        }
        int i2 = 0;
        int length2 = charArray2.length;
        while (length2 > i2) {
            char c2 = charArray2[i2];
            char temp2;
            switch (i2 % 5) {
                case 0:
                    temp2 = '\u0004';
                    break;
                case 1:
                    temp2 = 'h';
                    break;
                case 2:
                    temp2 = '#';
                    break;
                case 3:
                    temp2 = 'E';
                    break;
                default:
                    temp2 = '\u0010';
                    break;
            }
            charArray2[i2] = (char) (c2 ^ temp2);
            i2 += 1;
        }
        values[1] = new String(charArray2).intern();
        strings = values;
        char[] charArray3 = "".toCharArray();
        if (charArray3.length == 1) {
            charArray3[0] ^= '\u0010';
        }
        int i3 = 0;
        int length3 = charArray3.length;
        while (length3 > i3) {
            char c3 = charArray3[i3];
            char temp3;
            switch (i3 % 5) {
                case 0:
                    temp3 = '\u0004';
                    break;
                case 1:
                    temp3 = 'h';
                    break;
                case 2:
                    temp3 = '#';
                    break;
                case 3:
                    temp3 = 'E';
                    break;
                default:
                    temp3 = '\u0010';
                    break;
            }
            charArray3[i3] = (char) (c3 ^ temp3);
            i3 += 1;
        }
        LOG = Logger.getLogger(new String(charArray3).intern());
    }

    public static void setRules(List<ExitCallRule> rules) {
        ExitCallMatcher.rules = rules;
    }

    public static ExitCallRule findRule(MethodExecutionEnvironment invocationData) {
        boolean alive = AgentFlags.loopFlag != 0;
        if (rules == null) {
            return null;
        }
        for (ExitCallRule rule : rules) {
            if (invocationData.getInvokedObject() != null) {
                if (matches(invocationData.getInvokedObject().getClass(), invocationData.getMethodName(), rule)) {
                    return rule;
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[1] + invocationData.getClassName() + strings[0] + invocationData.getMethodName() + "");
                }
                if (matchesNames(invocationData.getClassName(), invocationData.getMethodName(), rule)) {
                    return rule;
                }
            }
            if (alive) {
                break;
            }
        }
        return null;
    }

    public static boolean matches(Class clazz, String methodName, ExitCallRule rule) {
        if(matchesType(clazz, rule) && rule.getMethodName().equals(methodName))
            return true;
        return false;
    }

    private static boolean matchesType(Class clazz, ExitCallRule rule) {
        switch (MatcherSwitchMap.matchTypes[rule.getMatchType().ordinal()]) {
            case 1:
                return rule.getClassName().equals(clazz.getName());
            case 2:
                return ReflectionUtil.isSubclassOf(clazz, rule.getClassName());
            case 3:
                return ReflectionUtil.implementsInterface(clazz, rule.getClassName());
            case 4:
                return ReflectionUtil.hasAnnotation(clazz, rule.getClassName());
            default:
                return false;
        }
    }

    private static boolean matchesNames(String cName, String methodName, ExitCallRule rule) {
        if(rule.getClassName().equals(cName) && rule.getMethodName().equals(methodName))
            return true;
        return false;
    }
}
