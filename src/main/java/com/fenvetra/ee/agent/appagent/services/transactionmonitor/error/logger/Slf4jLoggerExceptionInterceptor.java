/*
 * Pulls the message and the exception out of an SLF4J-style call whose arguments end with a
 * message followed by a Throwable. With two or more arguments, the message is the second-to-last
 * one and the throwable is the last one when it is a Throwable. Fewer arguments, or the disabled
 * flag, give null for both. The logger name comes from getLoggerName on the intercepted object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class Slf4jLoggerExceptionInterceptor extends AbstractLogInterceptor {
    private static final Logger logger = Logger.getLogger(decodeChars(toKeyChars("")));
    private static final String name = decodeChars(toKeyChars(""));
    private static final String description = decodeChars(toKeyChars(""));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SLF4JLoggerExceptionInterceptor.ordinal();
    /**
     * volatile makes a setDisabled call from one thread visible to interceptions running on other
     * threads.
     */
    private static volatile boolean disabled = false;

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
    protected String extractMessage(Object object, Object[] parameters) {
        return getLoggerName(object);
    }

    @Override
    protected Throwable extractThrowable(Object object, String methodName, Object[] parameters, int error) {
        // For arguments ("failed", ex) the length is 2, so ex at index 1 is returned. If the last
        // argument is not a Throwable, the result is null.
        if (!disabled && parameters.length >= 2) {
            if (parameters[parameters.length - 1] instanceof Throwable) {
                Throwable x = (Throwable)parameters[parameters.length - 1];
                return x;
            }
        }
        return null;
    }

    @Override
    protected String formatMessage(Object object, String methodName, Object[] parameters, int error) {
        if (parameters.length >= 2 && !disabled) {
            // Unlike extractThrowable, this does not check the last argument's type, and a null
            // message argument becomes the text "null".
            return String.valueOf(parameters[parameters.length - 2]);
        }
        return null;
    }

    public static void setDisabled(boolean disabled) {
        Slf4jLoggerExceptionInterceptor.disabled = disabled;
    }

    private static char[] toKeyChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1) {
            cc[0] = (char)((char)cc[0] ^ 99);
        }
        return cc;
    }

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decodeChars(char[] cc) {
        for (int i = 0; i < cc.length; ++i) {
            int n = i;
            cc[n] = (char)((char)cc[n] ^ (i % 5 == 0 ? 5 : (i % 5 == 1 ? 92 : (i % 5 == 2 ? 49 : (i % 5 == 3 ? 63 : 99)))));
        }
        return new String(cc).intern();
    }
}
