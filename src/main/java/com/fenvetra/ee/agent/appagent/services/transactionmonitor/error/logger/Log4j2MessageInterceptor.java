/*
 * Reads the logger name for a log4j2-style call from its last argument and maps the call's message
 * to one of two detail strings. The name comes from extractArgument, which accepts a String
 * directly and asks an object of one specific type for its text by reflection. Any other argument
 * is converted with String.valueOf. setDisabled flips a class-wide flag that makes extractName
 * return null, which stops every later call in reportInterception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class Log4j2MessageInterceptor
        extends AbstractLogInterceptor2 {
    private static final String description = decodeChars(toKeyChars(""));
    private static final String name = decodeChars(toKeyChars(""));
    private static final String[] strings = new String[]{decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars(""))};
    private static final Logger logger = Logger.getLogger(decodeChars(toKeyChars("")));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Log4j2LoggerMessageInterceptor.ordinal();
    private static boolean disabled = false;

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected String extractName(Object o, String methodName, Object[] param, int result) {
        if (disabled) {
            return null;
        }
        // Passing false picks the last element of param as the name.
        return Log4j2MessageInterceptor.extractArgument(param, false);
    }

    @Override
    protected String extractDetail(Object o, String methodName, String msg, Object[] param, int result) {
        // msg is the receiver of equalsIgnoreCase, so it must be non-null. Only the messages in
        // strings[1] and strings[3] are accepted, and any other message yields null and drops the
        // call.
        if (msg.equalsIgnoreCase(strings[1])) {
            return strings[0];
        }
        if (msg.equalsIgnoreCase(strings[3])) {
            return strings[2];
        }
        return null;
    }

    @Override
    protected String extractMessage(Object o, Object[] param) {
        return getLoggerName(o);
    }

    /**
     * useFirst picks the offset from the end: true reads the second-to-last element, false the
     * last. For a three-element array, true returns params[1] and false returns params[2]. An
     * array shorter than the offset returns null.
     */
    protected static String extractArgument(Object[] params, boolean useFirst) {
        int paramId = useFirst ? 2 : 1;
        if (params.length >= paramId) {
            Object lname = params[params.length - paramId];
            if (lname instanceof String) {
                return (String)lname;
            }
            // A non-String element whose class is assignable to the type named by strings[6] is
            // asked for its text through the method named by strings[5].
            if (lname != null && ReflectionUtil.isAssignableTo(lname.getClass(), strings[6])) {
                try {
                    return (String)ReflectionUtil.invokeMethod(lname, strings[5]);
                }
                catch (ReflectionException2 ex) {
                    logger.debug(strings[4], ex);
                    // When the reflective call fails, the result is null unless
                    // AgentFlags.fallbackEnabled is set. In that case control falls through to
                    // String.valueOf.
                    if (!AgentFlags.fallbackEnabled) {
                        return null;
                    }
                }
            }
            // A null element becomes the text "null" here rather than a null name.
            return String.valueOf(lname);
        }
        return null;
    }

    public static void setDisabled(boolean disabled) {
        Log4j2MessageInterceptor.disabled = disabled;
    }

    private static char[] toKeyChars(String s) {
        char[] cc = s.toCharArray();
        // A one-character literal gets an extra XOR with 97 before decodeChars applies the
        // rotating key.
        if (cc.length == 1) {
            cc[0] = (char)((char)cc[0] ^ 97);
        }
        return cc;
    }

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decodeChars(char[] cc) {
        for (int i = 0; i < cc.length; ++i) {
            int n = i;
            cc[n] = (char)((char)cc[n] ^ (i % 5 == 0 ? 98 : (i % 5 == 1 ? 43 : (i % 5 == 2 ? 45 : (i % 5 == 3 ? 88 : 97)))));
        }
        return new String(cc).intern();
    }
}
