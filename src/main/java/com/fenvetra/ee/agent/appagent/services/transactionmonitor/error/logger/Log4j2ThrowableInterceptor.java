/*
 * Reports the throwable that log4j 2 passes as the last argument, with no formatted message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** The log4j 2 calls that log a throwable alone (optionally after a marker): the throwable is the last argument. */
public class Log4j2ThrowableInterceptor extends Log4j2ExceptionInterceptor {

    @Override
    protected Throwable extractThrowable(Object logger, String string, Object[] params, int exceptionType) {
        // Only the last argument is checked, so a leading marker does not matter. An empty
        // argument list, or a last argument that is not a throwable, gives null.
        if (params.length >= 1 && params[params.length - 1] instanceof Throwable) {
            return (Throwable) params[params.length - 1];
        }
        return null;
    }

    @Override
    protected String formatMessage(Object logger, String string, Object[] params, int exceptionType) {
        return null;
    }
}
