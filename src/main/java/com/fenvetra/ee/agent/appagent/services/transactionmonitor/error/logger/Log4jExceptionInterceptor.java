/*
 * Pulls the message, exception and logger name out of an intercepted Log4j logging call whose
 * first argument is the message and whose second is the throwable. A static suppressed flag,
 * changed through setSuppressed, makes both extraction methods return null for every instance.
 * CommonsLog4jExceptionInterceptor builds on this class and reuses its message and throwable
 * logic.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class Log4jExceptionInterceptor extends AbstractLogInterceptor {

    private static final Logger LOGGER = Logger.getLogger(decode(prepare("")));
    private static final String NAME = decode(prepare(""));
    private static final String DESCRIPTION = decode(prepare(""));
    /**
     * This flag is shared by all instances and by subclasses, since it is static.
     */
    private static boolean suppressed = false;
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.Log4jLoggerExceptionInterceptor.ordinal();

    @Override
    protected String extractMessage(Object logger, Object[] params) {
        return getLoggerName(logger);

    }

    @Override
    protected String formatMessage(Object logger, String string, Object[] params, int exceptionType) {
        if (suppressed) {
            return null;
        }
        // params must be non-empty. A non-String message is converted with String.valueOf, so a
        // null first argument becomes the text "null".
        return (params[0] instanceof String) ? (String) params[0] : String.valueOf(params[0]);

    }

    @Override
    protected Throwable extractThrowable(Object logger, String string, Object[] params, int exceptionType) {
        // Any call with other than one argument is read as a message plus a throwable. params[1]
        // must then be a Throwable or null, or the cast throws ClassCastException.
        if (!suppressed && params.length != 1) {
            return (Throwable)params[1];
        }
        return null;

    }

    /**
     * This flips the shared flag, which affects every instance and every subclass from the next
     * intercepted call on.
     */
    public static void setSuppressed(boolean suppressed) {
        Log4jExceptionInterceptor.suppressed = suppressed;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    // Strings are stored XOR-masked; these two helpers undo the mask.
    private static char[] prepare(String s) {
        char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] ^= 0x36;
        }
        return data;
    }

    private static String decode(char[] data) {
        for (int index = 0; data.length > index; index++) {
            int mask;
            switch (index % 5) {

                case 0:
                    mask = 50;
                    break;

                case 1:
                    mask = 109;
                    break;

                case 2:
                    mask = 58;
                    break;

                case 3:
                    mask = 56;
                    break;

                default:
                    mask = 54;
                    break;

            }
            data[index] = (char) (data[index] ^ mask);
        }
        return new String(data).intern();
    }

}
