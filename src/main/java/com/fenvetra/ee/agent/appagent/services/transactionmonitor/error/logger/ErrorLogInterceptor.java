/*
 * Reports a throwable when the application calls the intercepted method on it: the throwable is
 * the receiver itself, so no message is formatted or extracted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Bound to the method of the throwable class that prints a stack trace: a throwable the application prints is
 * reported as an error.
 */
public class ErrorLogInterceptor extends AbstractLogInterceptor {

    @Override
    protected Throwable extractThrowable(Object logger, String methodName, Object[] params, int exceptionType) {
        // Any receiver that is not a Throwable yields null, so nothing is reported.
        return logger instanceof Throwable ? (Throwable) logger : null;
    }

    @Override
    protected String formatMessage(Object logger, String methodName, Object[] params, int exceptionType) {
        return null;
    }

    @Override
    protected String extractMessage(Object object, Object[] parameters) {
        return null;
    }

    /** Registered by its class with the engine's registry, not by a fast interceptor id. */
    @Override
    public int getInterceptorId() {
        // Always throws, naming the class, since no fast id exists.
        throw new IllegalStateException(getClass().getName());
    }
}
