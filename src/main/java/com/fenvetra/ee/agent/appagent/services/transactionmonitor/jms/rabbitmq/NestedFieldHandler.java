/*
 * Does the same swap as FieldHandler, but two fields deep. The pojo's holderField yields a holder
 * object, and that holder's targetField holds the object to replace. apply walks that path and
 * asks the thread's SessionContext for a replacement keyed by className. It writes the replacement
 * into the holder, not the pojo. readTarget follows the same path, so the base class's release
 * resets exactly the object apply put there.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

class NestedFieldHandler extends AbstractSessionHandler {

    /**
     * holderField is read on the pojo and targetField on the holder; the two names are never used
     * on the same object.
     */
    public static final String holderField = decodeString(charsOf(""));
    public static final String targetField = decodeString(charsOf(""));

    private static final String[] encodedStrings = new String[]{
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
    };

    private static final Logger logger = Logger.getLogger(decodeString(charsOf("")));

    public void apply(Object pojo, String className) throws Exception {
        int mode = AgentFlags.mode;
        Object holder = ReflectionUtil.getFieldValue(pojo, holderField);
        if (holder != null) {
            // A null holder skips all of this and reaches only the final debug message.
            Object target = ReflectionUtil.getFieldValue(holder, targetField);
            checked:
            {
                if (target != null) {
                    Object replacement = lookup(target, className);
                    replaced:
                    {
                        if (replacement != null) {
                            // Written on the holder, since that is where targetField was read.
                            ReflectionUtil.setFieldValue(holder, targetField, replacement, false);
                            if (mode == 0) {
                                break replaced;
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug(encodedStrings[0]);
                        }
                    }
                    // In mode 0 a non-null target leaves the checked block without the message
                    // about a missing target.
                    if (mode == 0) {
                        break checked;
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[2]);
                }
            }
            if (mode == 0) {
                return;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[1]);
        }
    }

    public Object readTarget(Object pojo) throws ReflectionException2 {
        Object holder = ReflectionUtil.getFieldValue(pojo, holderField);
        if (holder != null) {
            return ReflectionUtil.getFieldValue(holder, targetField);
        }
        // Null when the holder is missing, which makes release skip its reset.
        return null;
    }

    private static char[] charsOf(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 17;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            // Same in-place, position-keyed XOR decoding as the other handlers, with this class's
            // own keys.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? (char) 56 : (i % 5 == 1 ? (char) 68 : (i % 5 == 2 ? (char) 74 : (i % 5 == 3 ? (char) 127 : (char) 17)))));
        }
        return new String(chars).intern();
    }


}
