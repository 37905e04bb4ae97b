/*
 * Finds a name for a request in two stages, both by reflection. First it calls a no-argument
 * method on the request. If that gives null, it loads a class through the request's class loader,
 * calls a static no-argument method on it and, when that returns an object, calls a method on that
 * object. Any exception in the second stage is logged at debug level, and the method then returns
 * whatever it has, which may be null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class ServletNameResolver
implements ServletHandler {
    /**
     * Index 3 is the method called on the request, 4 is the class loaded, 0 is its static method,
     * 2 is the method called on its result, and 1 is the debug message.
     */
    private static final String[] strings = new String[]{
        DecodeString("".toCharArray()),
        DecodeString("".toCharArray()),
        DecodeString("".toCharArray()),
        DecodeString("".toCharArray()),
        DecodeString("".toCharArray())
    };

    public String resolveExitName(Logger logger, Object httpRequest) {
        // This lookup is outside the try, so an exception here, such as ClassCastException from a
        // non-String result, reaches the caller.
        String string = (String)ReflectionUtil.invokeMethod(httpRequest, strings[3]);
        // The second stage runs only when the first returns null; a non-null result, even an empty
        // string, is returned unchanged.
        if (string == null) {
            try {
                // The request's own class loader is used so the class is resolved where the
                // request class was loaded, and the true flag runs its static initializer.
                Class<?> cls = Class.forName(strings[4],true,httpRequest.getClass().getClassLoader());
                Method method = cls.getMethod(strings[0]);
                Object playContextObj = method.invoke(null);
                // A null result from the static method leaves string null, with nothing logged.
                if (playContextObj != null) {
                    string = (String)ReflectionUtil.invokeMethod(playContextObj, strings[2]);
                }
            }
            catch (Exception e) {
                // Any Exception here is caught and logged with its cause, and the method still
                // returns null. This includes a missing class or method, a failed invoke and a
                // null httpRequest reaching getClass.
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[1], e);
                }
            }
        }
        return string;
    }

    // XOR-decodes an embedded string constant.
    private static String DecodeString(char[] chars) {
        // Each char is XORed in place with one of five keys, chosen by i % 5, so the passed array
        // is changed.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0: {
                    chars[i] = (char) (chars[i] ^ 116);
                    break;
                }
                case 1: {
                    chars[i] = (char) (chars[i] ^ 106);
                    break;
                }
                case 2: {
                    chars[i] = (char) (chars[i] ^ 127);
                    break;
                }
                case 3: {
                    chars[i] = (char) (chars[i] ^ 103);
                    break;
                }
                default: {
                    chars[i] = (char) (chars[i] ^ 32);
                }
            }
        }
        return new String(chars).intern();
    }
}
