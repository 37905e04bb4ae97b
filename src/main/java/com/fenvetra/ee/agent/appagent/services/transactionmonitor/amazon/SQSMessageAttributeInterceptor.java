/*
 * Acts only on method entry. It calls a named method on the intercepted call's first argument,
 * passing a one-element String array, and then lets the intercepted method proceed. Its identifier
 * comes from an enum ordinal in the interceptor registry. The entry hook returns null because no
 * state is carried forward, and the end hook is declared as not needed. ReflectionException2
 * failures are caught and logged unless they are marked suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Before the intercepted method runs, invokes a method on its first argument
 * with a single attribute name.
 */
public class SQSMessageAttributeInterceptor extends AbstractBciInterceptor {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * Reordering the FastInterceptorClassRegistry.Id enum changes the identifier this interceptor
     * reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SQSRequestSingularityMessageAttributeInterceptor.ordinal();
    private static final String targetMethod = decodeString(decodeChars(""));
    private static final String interceptorDescription = decodeString(decodeChars(""));
    private static final String interceptorName = decodeString(decodeChars(""));
    private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars(""))};
    /**
     * The target method is looked up by a signature with exactly one String[] parameter.
     */
    private static final Class[] paramTypes = new Class[]{String[].class};

    public Object onMethodBeginTracked(Object invocationTarget, String className, String methodName, Object[] params, int operationId) {
        try {
            // The outer Object[] holds the single argument, which is itself a one-element String[]
            // containing strings[1]. params must hold at least one element, or indexing fails
            // before any reflection happens.
            ReflectionUtil.invokeMethod(params[0], targetMethod, paramTypes, new Object[]{new String[]{strings[1]}});
        } catch (ReflectionException2 e) {
            // Failures marked suppressed are dropped without logging.
            if (!e.isSuppressed()) {
                logger.error(strings[0], e);
            }
        }

        return null;
    }

    public void onMethodEndTracked(Object state, Object invocationTarget, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int operationId) {
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * This must stay true because onMethodBeginTracked reads params[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * The end hook is empty, and returning false declares that it need not be called.
     */
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is XORed with 82 here and then with 55 at index 0 in decodeString,
        // which gives a net XOR of 101.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 82);
        }

        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] result = chars;

        // The key repeats every five characters; index 6 uses key 97, since 6 % 5 = 1.
        for (int i = 0; length > i; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 55;
                    break;
                }
                case 1: {
                    key = 97;
                    break;
                }
                case 2: {
                    key = 4;
                    break;
                }
                case 3: {
                    key = 121;
                    break;
                }
                default: {
                    key = 82;
                }
            }

            result[i] = (char) (result[i] ^ key);
        }

        return (new String(result)).intern();
    }
}
