/*
 * Takes the logger name for a log4j call from its first argument and maps two accepted messages to
 * detail strings; any other message drops the call. While enabled, the name is never null: a null
 * argument or a failing toString falls back to the constant strings[5]. setDisabled sets a
 * class-wide flag that makes extractName return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class Log4jMessageInterceptor
        extends AbstractLogInterceptor2 {
    private static final String description = decodeChars(toKeyChars(""));
    private static final String name = decodeChars(toKeyChars(""));
    private static final String[] strings = new String[]{decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars(""))};
    private static final Logger logger = Logger.getLogger(decodeChars(toKeyChars("")));
    private static boolean disabled = false;
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Log4jLoggerMessageInterceptor.ordinal();

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected String extractMessage(Object o, Object[] param) {
        return getLoggerName(o);
    }

    @Override
    protected String extractDetail(Object o, String methodName, String msg, Object[] param, int result) {
        // msg must be non-null because it is the receiver of equalsIgnoreCase. It is matched
        // case-insensitively, and any message other than the two constants returns null, so the
        // call is not recorded.
        if (msg.equalsIgnoreCase(strings[2])) {
            return strings[0];
        }
        if (msg.equalsIgnoreCase(strings[1])) {
            return strings[3];
        }
        return null;
    }

    @Override
    protected String extractName(Object o, String methodName, Object[] param, int result) {
        String lname;
        if (disabled) {
            return null;
        }
        // The first element is read without a length check, so param must hold at least one
        // element.
        Object object = param[0];
        if (object != null) {
            if (object instanceof String) {
                return (String)object;
            }
            // toString runs code belonging to the logged object. Any Throwable it throws is caught
            // and logged, and the name falls back to strings[5] instead of failing the logging
            // call.
            try {
                lname = object.toString();
                return lname;
            }
            catch (Throwable ex) {
                logger.error(strings[4], ex);
            }
        }
        lname = strings[5];
        return lname;
    }

    public static void setDisabled(boolean disabled) {
        Log4jMessageInterceptor.disabled = disabled;
    }

    private static char[] toKeyChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1) {
            cc[0] = (char)((char)cc[0] ^ 98);
        }
        return cc;
    }

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decodeChars(char[] cc) {
        for (int i = 0; i < cc.length; ++i) {
            int n = i;
            cc[n] = (char)((char)cc[n] ^ (i % 5 == 0 ? 27 : (i % 5 == 1 ? 46 : (i % 5 == 2 ? 31 : (i % 5 == 3 ? 3 : 98)))));
        }
        return new String(cc).intern();
    }
}
