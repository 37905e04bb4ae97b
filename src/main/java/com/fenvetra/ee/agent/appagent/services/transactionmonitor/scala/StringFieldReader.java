/*
 * Extracts a String field from an object by reflection, but only after checking that the object is
 * an instance of the class named by strings[3]. TransactionReflector uses it as its nameReader to
 * map the elements of a Scala collection to names. It shares TransactionReflector's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

final class StringFieldReader implements ValueExtractor<Object, String> {

    private static final String[] strings;

    static {
        strings = new String[] { xorDecode("".toCharArray()), xorDecode("".toCharArray()), xorDecode("".toCharArray()), xorDecode("".toCharArray())};
    }

    @Override
    public String apply(Object keyVal) {
        try {
            // A type mismatch returns null after a debug log of the runtime class. If that class
            // cannot be loaded, the error is logged and the field read below still runs.
            if (!ReflectionUtil.isInstanceOf(strings[3], keyVal)) {
                if (TransactionReflector.getLogger().isDebugEnabled()) {
                    TransactionReflector.getLogger().debug(strings[0] + keyVal.getClass());
                }
                return null;
            }
        } catch (ClassNotFoundException e) {
            TransactionReflector.getLogger().error(strings[1], e);
        }
        return (String) ReflectionUtil.getFieldValue(TransactionReflector.getLogger(), keyVal, strings[2]);
    }

    /**
     * Keys by index mod 5 are ')', '!', 'b', '\030', and 'I' for the default case. The array is
     * decoded in place and interned.
     */
    private static String xorDecode(char[] chars) {
        int i = 0, len = chars.length;
        while (i < len) {
            char c = chars[i];
            char k = 'I';
            switch(i % 5) {
              case 0:
                k = ')';
                break;
              case 1:
                k = '!';
                break;
              case 2:
                k = 'b';
                break;
              case 3:
                k = '\030';
                break;
            }
            chars[i++] = (char) (c ^ k);
        }
        return new String(chars).intern();
    }
}
