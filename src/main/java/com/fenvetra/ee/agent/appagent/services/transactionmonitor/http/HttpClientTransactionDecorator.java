/*
 * Intercepts an HttpURLConnection so that its outgoing call is described by the connection's URL
 * and its request carries the correlation header. createExitCall builds the call description
 * through ExitPointFactory. captureEntryState then writes the header, resolved from the
 * transaction passed in when there is one. Both methods ignore receivers that are not
 * HttpURLConnection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import org.apache.log4j.Logger;

import java.net.HttpURLConnection;

/**
 * The JDK's URL connection before it sends its request: the call is the connection's URL, and the exit call's
 * correlation header (outside a transaction, the header that says there is none) goes into its request properties.
 */
public class HttpClientTransactionDecorator extends AbstractHttpInterceptor {

    private static final Logger LOG = Logger.getLogger(HttpClientTransactionDecorator.class);

    private final DefaultNameResolver exitCallNamer = new DefaultNameResolver();

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName, Object[] params) {
        // Null for any other receiver, and also when the connection has no URL, since fromUrl
        // returns null for that.
        return invokedObject instanceof HttpURLConnection
                ? ExitPointFactory.fromUrl(((HttpURLConnection) invokedObject).getURL()) : null;
    }

    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] params,
                                     Throwable thrown, Object returnValue, TransactionContext5 transaction, int siteId) {
        if (!(invokedObject instanceof HttpURLConnection)) {
            return;
        }
        // With a transaction, the resolver derives the header from it; without one, the
        // no-argument form gives the value marking the call as outside any transaction.
        String header = transaction != null ? exitCallNamer.resolveName(transaction) : exitCallNamer.resolveName();
        try {
            ((HttpURLConnection) invokedObject).setRequestProperty(HttpCorrelationHeader.HEADER_NAME, header);
        } catch (IllegalStateException alreadyConnected) {
            // setRequestProperty throws IllegalStateException once the connection is connected;
            // the request then goes out without the header, and this is logged only at debug
            // level.
            LOG.debug("request already sent, no correlation header: " + invokedObject);
        }
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.HTTP_CLIENT;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "correlation header of the JDK URL connection's request";
    }
}
