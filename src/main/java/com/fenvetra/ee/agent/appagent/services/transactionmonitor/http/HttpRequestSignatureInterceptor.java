/*
 * Sets the correlation header on a java.net.http HttpRequest.Builder when the bound method begins.
 * The transaction comes from the monitor's thread context. The header is written before the method
 * body runs, so onMethodEndTracked has nothing to do, and no begin state is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;

import org.apache.log4j.Logger;

import java.net.http.HttpRequest;

/**
 * The JDK HTTP client's request while it is built: the builder gets the correlation header of the transaction the
 * thread runs (outside a transaction, the header that says there is none), since the built request can't take one.
 */
public class HttpRequestSignatureInterceptor extends AbstractBciInterceptor {

    private static final Logger LOG = Logger.getLogger(HttpRequestSignatureInterceptor.class);

    private final DefaultNameResolver exitCallNamer = new DefaultNameResolver();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // Any other receiver is left untouched.
        if (invokedObject instanceof HttpRequest.Builder) {
            TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
            // A missing monitor counts as no transaction, so the header still gets the
            // no-transaction value.
            TransactionContext5 transaction = monitor == null ? null : monitor.getThreadContext().getTransaction();
            try {
                ((HttpRequest.Builder) invokedObject).setHeader(HttpCorrelationHeader.HEADER_NAME,
                        transaction != null ? exitCallNamer.resolveName(transaction) : exitCallNamer.resolveName());
            } catch (IllegalArgumentException refused) {
                // HttpRequest.Builder rejects restricted or invalid header names with
                // IllegalArgumentException; the request then proceeds without the header.
                LOG.debug("the request builder refuses the correlation header's name", refused);
            }
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // the header is written before the method runs
    }

    public int getInterceptorId() {
        // The same HTTP_CLIENT id that HttpClientTransactionDecorator returns.
        return FastInterceptorClassRegistry.HTTP_CLIENT;
    }

    public String getDescription() {
        return "correlation header of the JDK HTTP client's request";
    }
}
