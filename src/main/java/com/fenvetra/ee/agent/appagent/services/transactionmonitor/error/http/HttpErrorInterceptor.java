/*
 * Intercepts a response's error-status method. On entry, an integer first argument is handed to
 * the error service's HTTP status counter along with the response object and a servlet handler. On
 * exit, the counter's error capture is ended. The counter is looked up from the transaction
 * monitor on each call rather than held, and no state passes from begin to end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DefaultServletHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHandler;

/**
 * Bound by the servlet monitor to the response method that sets an error status: the status (first argument) goes
 * to the error service's HTTP status counter, which reports it as an error when a range matches; the capture ends
 * with the call.
 */
public class HttpErrorInterceptor extends AbstractBciInterceptor {

    /**
     * One handler per interceptor instance, passed along with every status that is recorded.
     */
    private final ServletHandler handler = new DefaultServletHandler();

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int siteId) {
        // A missing or non-integer first argument is skipped, so only calls that carry a status
        // code are recorded.
        if (params != null && params.length > 0 && params[0] instanceof Integer) {
            getStatusCounter().recordHttpStatus((Integer) params[0], invokedObject, handler);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // Runs whether or not begin recorded a status, since begin always returns null state.
        getStatusCounter().endErrorCapture();
    }

    private static HttpStatusCounter getStatusCounter() {
        return TransactionMonitorService3.getTransactionMonitor().getErrorService().getHttpErrorReporter();
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.findInterceptorId();
    }
}
