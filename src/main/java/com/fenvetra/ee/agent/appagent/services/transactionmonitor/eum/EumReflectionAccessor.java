package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class EumReflectionAccessor {
    private static final Logger logger = Logger.getLogger(decode(""));

    public static boolean getBoolean(Object target) {
        try {
            return (Boolean) ReflectionUtil.invokeMethod(target, messages[4]);
        } catch (ReflectionException2 e) {
            logger.error(messages[5] + target, e);
        }
        return false;
    }

    public static void setBooleanAndLong(Object target, boolean x, long y) {
        int counter = AgentFlags.accessCounter;
        try {
            ReflectionUtil.invokeMethod(target.getClass(), target, messages[6],
                    new Class[]{boolean.class, long.class},
                    new Object[]{x, y});
        } catch (ReflectionException2 e) {
            logger.error(messages[7] + target, e);
        }
        if (AgentFlags.toggle) {
            AgentFlags.accessCounter = ++counter;
        }
    }

    public static String getString(Object target) {
        String str = null;
        try {
            str = (String) ReflectionUtil.invokeMethod(target, messages[9]);
        } catch (ReflectionException2 e) {
            logger.error(messages[8] + target, e);
        }
        return str;
    }

    public static boolean getFlag(Object target) {
        try {
            return (Boolean) ReflectionUtil.invokeMethod(target, messages[1]);
        } catch (ReflectionException2 e) {
            logger.error(messages[0] + target, e);
        }

        return false;
    }

    public static int getInt(Object target) {
        int i = 0;
        try {
            i = (Integer) ReflectionUtil.invokeMethod(target, messages[2]);
        } catch (ReflectionException2 e) {
            logger.error(messages[3] + target, e);
        }
        return i;
    }

    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    // Restores an XOR-masked string constant.
    private static String decode(String obfuscated) {
        char[] cs = obfuscated.toCharArray();
        if (cs.length == 1)
            cs[0] = (char) (0x6f ^ cs[0]);
        return decode(cs);
    }

    private static String decode(char[] obfuscated) {
        char[] chars = obfuscated;
        for (int length = chars.length, index = 0; length > index; index++)
            chars[index] = (char) (chars[index] ^ "b\u00053ao".charAt(index % 5));
        return new String(chars).intern();
    }

}
