/*
 * Variant of the Log4j exception interceptor that keeps the parent's throwable extraction and
 * message formatting. It reads the reported message from the logger object through
 * ReflectiveMessageReader instead of using the logger's name, and it reports its own name,
 * description and registry id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class CommonsLog4jExceptionInterceptor extends Log4jExceptionInterceptor {

    /**
     * These fields are separate from the parent's NAME and DESCRIPTION because those are private
     * there; each value is unmasked once at class load.
     */
    private static final String NAME2 = decode(prepare(""));
    private static final String DESCRIPTION2 = decode(prepare(""));
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum, so reordering that
     * enum changes the value returned.
     */
    private static final int INTERCEPTOR_ID2 = FastInterceptorClassRegistry.Id.CommonsLog4jLoggerExceptionInterceptor.ordinal();
    private static final Logger LOGGER2 = Logger.getLogger(decode(prepare("")));

    @Override
    protected String extractMessage(Object logger, Object[] params) {
        // The parent returns the logger's name here, while this override reads the message off the
        // logger instance reflectively.
        return ReflectiveMessageReader.readMessageCached(logger);

    }

    @Override
    protected String formatMessage(Object logger, String string, Object[] params, int exceptionType) {
        // This is pure delegation, so the parent's suppressed flag and first-argument rule apply
        // unchanged.
        return super.formatMessage(logger, string, params, exceptionType);

    }

    @Override
    public String getName() {
        return NAME2;

    }

    @Override
    public String getDescription() {
        return DESCRIPTION2;

    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID2;
    }

    // Strings are stored XOR-masked; these two helpers undo the mask.
    private static char[] prepare(String s) {
        char[] data = s.toCharArray();
        // Only a one-character input gets this extra mask, and decode's per-position mask is then
        // applied on top of it.
        if (data.length == 1) {
            data[0] ^= 0x1e;
        }
        return data;
    }

    private static String decode(char[] data) {
        for (int index = 0; data.length > index; index++) {
            int mask;
            // The key cycles every five positions, so index 7 uses the third key because 7 % 5 is
            // 2.
            switch (index % 5) {

                case 0:
                    mask = 68;
                    break;

                case 1:
                    mask = 71;
                    break;

                case 2:
                    mask = 1;
                    break;

                case 3:
                    mask = 106;
                    break;

                default:
                    mask = 30;
                    break;

            }
            data[index] = (char) (data[index] ^ mask);
        }
        return new String(data).intern();
    }

}
