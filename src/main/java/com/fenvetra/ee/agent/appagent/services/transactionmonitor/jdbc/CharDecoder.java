package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Obtains the characters of a string through a reflective lookup, falling back to
 * {@link String#toCharArray()} when the lookup fails.
 */
public class CharDecoder {
    private static final String[] strings;

    static {
        String[] strs1 = new String[2];

        strs1[0] = unscramble("");
        strs1[1] = unscramble("");
        strings = strs1;
    }

    /**
     * @param potentialByteArray the string to read
     * @return the characters obtained through reflection
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException2
     *          on failure
     */
    static char[] decodeViaReflection(String potentialByteArray) throws ReflectionException2 {
        char[] chars = (char[]) ReflectionUtil.getFieldValue(potentialByteArray, strings[0]);
        return chars;
    }

    static char[] getChars(String string) {
        try {
            return decodeViaReflection(string);

        } catch (Throwable t) {
            SqlStatementParser.LOG.debug(strings[1], t);
        }
        return string.toCharArray();
    }

    private static String unscramble(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; ++i) {
            buf[i] ^= i % 5 == 0 ? 99 : i % 5 == 1 ? 64 : i % 5 == 2 ? 95 : i % 5 == 3 ? 112 : 121;
        }
        return new String(buf).intern();
    }
}
