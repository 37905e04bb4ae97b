/*
 * Swaps the object held in one named field of a pojo for the replacement that the thread's
 * SessionContext returns for it. apply reads the field through readTarget and calls lookup with
 * className as the key. It writes any non-null replacement back into the same field. The inherited
 * release later reads that same field, so it resets exactly the object apply put there.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

class FieldHandler extends AbstractSessionHandler {

    /**
     * Field name used by both readTarget and the write-back in apply, so reads and writes always
     * hit the same field.
     */
    public static final String fieldName = decodeString(charsOf(""));

    private static final String[] encodedStrings = new String[]{
            decodeString(charsOf("")),
            decodeString(charsOf("")),
    };

    private static final Logger logger = Logger.getLogger(decodeString(charsOf("")));

    public void apply(Object fromPojo, String className) throws Exception {
        int mode = AgentFlags.mode;
        Object field = readTarget(fromPojo);
        if (field != null) {
            // className goes through to the context, which stores it in the chosen instance's
            // attribute map.
            Object replacement = lookup(field, className);
            replaced:
            {
                if (replacement != null) {
                    // Writes the replacement over the original in fromPojo; a null replacement
                    // leaves the field as it was.
                    ReflectionUtil.setFieldValue(fromPojo, fieldName, replacement, false);
                    if (mode == 0) {
                        break replaced;
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[0]);
                }
            }
            // In mode 0 a non-null field ends the call here; otherwise the closing debug message
            // follows.
            if (mode == 0) {
                return;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[1]);
        }
    }

    public Object readTarget(Object fromPojo) throws Exception {
        return ReflectionUtil.getFieldValue(fromPojo, fieldName);
    }

    private static char[] charsOf(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 107;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            // Same in-place, position-keyed XOR decoding as the base class, with this class's own
            // keys.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? (char) 26 : (i % 5 == 1 ? (char) 1 : (i % 5 == 2 ? (char) 99 : (i % 5 == 3 ? (char) 94 : (char) 107)))));
        }
        return new String(chars).intern();
    }

}
