/*
 * Reports a java.util.logging record with its message as the name and its logger name as the
 * message. A shared switch stops all naming.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.logging.LogRecord;

/** java.util.logging: a severe record (Logger.log(LogRecord)) is reported under its message. */
public class JavaLoggingInterceptor extends JulLevelLogInterceptor {

    /**
     * Shared by all instances and volatile, so setDisabled is seen by every thread at once.
     */
    private static volatile boolean disabled = false;

    @Override
    protected String extractName(Object o, String methodName, Object[] param, int result) {
        if (disabled) {
            return null;
        }
        // The first argument must be a LogRecord; any other type throws ClassCastException.
        return ((LogRecord) param[0]).getMessage();
    }

    @Override
    protected String extractMessage(Object o, Object[] param) {
        return ((LogRecord) param[0]).getLoggerName();
    }

    public static void setDisabled(boolean disabled) {
        JavaLoggingInterceptor.disabled = disabled;
    }
}
