/*
 * Exit point for java.net.http sends. The first argument, when it is an HttpRequest, gives the
 * call's URI through ExitPointFactory, and entry capture is off because the request cannot be
 * changed here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

import org.apache.log4j.Logger;

import java.net.http.HttpRequest;

/**
 * A call of the JDK's HTTP client (its synchronous and asynchronous sends, and their completion): the exit call is the
 * request's URI. The request is immutable once built: its correlation header is written while it is built
 * ({@link HttpRequestSignatureInterceptor}).
 */
public class AsyncClientExitInterceptor extends AbstractHttpInterceptor {

    private static final Logger LOG = Logger.getLogger(AsyncClientExitInterceptor.class);

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName, Object[] params) {
        // Any other first argument, or no arguments at all, records no exit call.
        return params != null && params.length > 0 && params[0] instanceof HttpRequest
                ? ExitPointFactory.fromUri(((HttpRequest) params[0]).uri()) : null;
    }

    @Override
    protected boolean shouldCaptureEntry(int siteId) {
        // Off, so this interceptor does not try to write a header at the call's begin.
        return false;
    }

    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] params,
                                     Throwable thrown, Object returnValue, TransactionContext5 transaction, int siteId) {
        // Writes nothing into the request and only logs at debug.
        if (LOG.isDebugEnabled()) {
            LOG.debug("no correlation header on a built request: " + (params != null && params.length > 0 ? params[0] : null));
        }
    }

    @Override
    public int getInterceptorId() {
        // Registered under the HTTP client id of FastInterceptorClassRegistry.
        return FastInterceptorClassRegistry.HTTP_CLIENT;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "exit call of the JDK HTTP client";
    }
}
