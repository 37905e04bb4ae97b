/*
 * Pulls the exception, message text and logger name out of an intercepted Log4j 2 logging call for
 * the abstract log interceptor. The throwable is taken from the last call argument, and the
 * message text is delegated to Log4j2MessageInterceptor. A class-wide suppressed flag makes both
 * of those return null at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class Log4j2ExceptionInterceptor extends AbstractLogInterceptor {

    private static final Logger LOGGER = Logger.getLogger(decode(prepare("")));
    private static final String NAME = decode(prepare(""));
    private static final String DESCRIPTION = decode(prepare(""));
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum.
     */
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.Log4j2LoggerExceptionInterceptor.ordinal();

    /**
     * The flag is static, so setSuppressed affects every instance; while it is true,
     * extractThrowable and formatMessage both return null.
     */
    private static boolean suppressed = false;

    public int getInterceptorId() {
        return INTERCEPTOR_ID;

    }

    public String getName() {
        return NAME;

    }

    public String getDescription() {
        return DESCRIPTION;

    }

    @Override
    protected Throwable extractThrowable(Object logger, String string, Object[] params, int exceptionType) {
        if (!suppressed) {
            // This needs a message plus at least one more argument. With params [msg, ex], the
            // last slot holds ex and is returned; [msg] alone, or a last argument that is not a
            // Throwable, yields null.
            if (params.length >= 2) {
                if (params[params.length - 1] instanceof Throwable) {
                    return (Throwable) params[params.length - 1];

                }
            }
        }
        return null;
    }

    @Override
    protected String formatMessage(Object logger, String string, Object[] params, int exceptionType) {
        if (suppressed) {
            return null;
        }
        return Log4j2MessageInterceptor.extractArgument(params, true);

    }

    @Override
    protected String extractMessage(Object logger, Object[] params) {
        // This reports the logger's name, not the logged message.
        return getLoggerName(logger);

    }

    public static void setSuppressed(boolean suppressed) {
        Log4j2ExceptionInterceptor.suppressed = suppressed;
    }

    // Strings are stored XOR-masked; these two helpers undo the mask.
    private static char[] prepare(String s) {
        char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] ^= 0x65;
        }
        return data;
    }

    private static String decode(char[] data) {
        for (int index = 0; data.length > index; index++) {
            int mask;
            switch (index % 5) {

                case 0:
                    mask = 4;
                    break;

                case 1:
                    mask = 87;
                    break;

                case 2:
                    mask = 28;
                    break;

                case 3:
                    mask = 21;
                    break;

                default:
                    mask = 101;
                    break;

            }
            data[index] = (char) (data[index] ^ mask);
        }
        return new String(data).intern();
    }

}
