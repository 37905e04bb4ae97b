/*
 * Implements ObjectCheck by reading a named field from the given object through ReflectionUtil and
 * reporting a match only when the field value's runtime class name equals a fixed name. A null
 * field value counts as no match. The field name, the expected class name and the log texts are
 * set once from strings in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Checks whether a member read from the given object has the expected class name.
 */
final class ClassNameChecker implements ObjectCheck {

    private static final String[] strings;
  
    @Override
    public boolean matches(Logger logger, Object object) {
        int count = AgentFlags.counter;
        // The field name is strings[2]; a null value means the field is unset or could not be
        // read, and both count as no match.
        Object originalName = ReflectionUtil.getFieldValue(logger, object, strings[2]);
        if (originalName == null) {
            logger.debug(strings[1]);
            return false;
        }

        // This is an exact comparison with getClass().getName(), so a subclass of the expected
        // class does not match.
        if (originalName.getClass().getName().equals(strings[3])) {
            logger.debug(strings[0]);
            return true;
        }
        
        if (AgentFlags.counterFlag != 0) AgentFlags.counter = ++count;
        return false;
    }

    private ClassNameChecker() { }

    static {
        String[] str = new String[4];
        str[0] = decode("".toCharArray());
        str[1] = decode("".toCharArray());
        str[2] = decode("".toCharArray());
        str[3] = decode("".toCharArray());
        strings = str;
    }

    /**
     * Uses the same position-keyed XOR scheme as the other classes in this package, but with its
     * own five keys, and interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
