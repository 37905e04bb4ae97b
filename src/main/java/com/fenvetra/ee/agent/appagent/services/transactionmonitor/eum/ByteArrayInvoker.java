/*
 * Implements one ReflectiveSetter strategy. It turns the payload string into bytes and calls the
 * named method on the target with a single byte[] argument. Reflection failures are logged unless
 * they are marked suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class ByteArrayInvoker implements ReflectiveSetter {
    public void invoke(Object target, String methodName, String payload) {
        try {
            // getBytes() uses the platform default charset. A null payload throws
            // NullPointerException here, which the catch below does not handle.
            ReflectionUtil.invokeMethod(target, methodName, EumRule.bytesParamTypes, new Object[]{payload.getBytes()});
        } catch (ReflectionException2 e){
            // Suppressed reflection errors are dropped silently; any other one is logged with the
            // method name and the target's class name.
            if(!e.isSuppressed()) {
                EumRule.getLogger().error(messages[1] + methodName + messages[0] + target.getClass().getName(),
                        e);
            }
        }

    }

    private static final String[] messages = {
            decode(""),
            decode("")
    };

    // Restores an XOR-masked string constant.
    private static String decode(String obfuscated) {
        char[] cs = obfuscated.toCharArray();
        return decode(cs);
    }

    private static String decode(char[] obfuscated) {
        char[] chars = obfuscated;
        for (int length = chars.length, index = 0; length > index; index++)
            chars[index] = (char) (chars[index] ^ "((^t4".charAt(index % 5));
        return new String(chars).intern();
    }
}
