/*
 * Names an SLF4J error after its first String argument, which skips a leading marker, and gives
 * the logger's name as the message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** SLF4J error calls with a message format and arguments (optionally after a marker): reported under the format. */
public class Slf4jMessageInterceptor extends FixedNameLogInterceptor {

    private static volatile boolean disabled = false;

    @Override
    protected String extractName(Object o, String methodName, Object[] param, int result) {
        if (disabled) {
            return null;
        }
        // The first String wins: for error(marker, "a {}", "b") the name is "a {}". With no String
        // argument the result is null.
        for (Object p : param) {
            if (p instanceof String) {
                return (String) p;
            }
        }
        return null;
    }

    @Override
    protected String extractMessage(Object o, Object[] param) {
        return getLoggerName(o);
    }

    public static void setDisabled(boolean disabled) {
        Slf4jMessageInterceptor.disabled = disabled;
    }
}
