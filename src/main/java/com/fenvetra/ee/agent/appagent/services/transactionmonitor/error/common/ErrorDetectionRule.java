/*
 * Supplies the log interceptor with the throwable passed to an error-handler method. The error is
 * taken from the first Throwable among the call's arguments, and the handler's class name serves
 * as its message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.AbstractLogInterceptor;

/**
 * Bound by a monitor to the methods an application's error handlers are called with (a JMS exception listener,
 * for one): the throwable they are handed is reported as an error of the running transaction.
 */
public class ErrorDetectionRule extends AbstractLogInterceptor {

    @Override
    protected Throwable extractThrowable(Object handler, String methodName, Object[] params, int siteId) {
        // The first Throwable argument wins; with none, null is returned.
        for (Object param : params) {
            if (param instanceof Throwable) {
                return (Throwable) param;
            }
        }
        return null;
    }

    @Override
    protected String formatMessage(Object handler, String methodName, Object[] params, int siteId) {
        // No formatted message is built; the throwable and the handler's class name carry the
        // error.
        return null;
    }

    @Override
    protected String extractMessage(Object handler, Object[] params) {
        // The handler's fully qualified class name is used as the message, and a null handler
        // gives null.
        return handler == null ? null : handler.getClass().getName();
    }

    /** Registered by its class with the engine's registry, not by a fast interceptor id. */
    @Override
    public int getInterceptorId() {
        throw new IllegalStateException(getClass().getName());
    }
}
