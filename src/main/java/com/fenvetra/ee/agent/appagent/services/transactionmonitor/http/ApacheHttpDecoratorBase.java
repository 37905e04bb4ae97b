/*
 * Ties the generic HTTP exit interceptor to Apache clients. createExitCall hands off to the
 * subclass's buildExitCall, and the entry capture inherited as on calls captureEntryState when the
 * call begins. That method finds the outgoing request through selectTarget and has the resolver
 * write a correlation header into it. The resolver is fixed at construction, so one decorator
 * instance writes headers for one client version.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import org.apache.log4j.Logger;

/**
 * The Apache HTTP client decorators (HttpClient 3 and 4): the subclass reads the HTTP call from the intercepted call
 * ({@link #buildExitCall}) and names the request object the call sends ({@link #selectTarget}); at the call's begin
 * the exit call's correlation header is written into that request by the client version's
 * {@link ApacheHttpExitCallResolver}.
 */
public abstract class ApacheHttpDecoratorBase extends AbstractHttpInterceptor {

    private final ApacheHttpExitCallResolver resolver;

    /**
     * @param resolver writes the header into the client version's request
     * @param nameResolver the incoming side's resolution of a correlation header: the decorator only writes one
     */
    protected ApacheHttpDecoratorBase(ApacheHttpExitCallResolver resolver, NameResolver nameResolver) {
        // nameResolver is not stored; only the resolver is kept.
        this.resolver = resolver;
    }

    protected abstract Logger getLogger();

    /** The request the intercepted call sends, among its arguments. */
    protected abstract Object selectTarget(Object[] args);

    /** The HTTP call the intercepted call makes, or null when it can't be read. */
    protected abstract HttpExitCallInfo buildExitCall(Object target, String className, String methodName, Object[] args);

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName, Object[] params) {
        // The invoked object is what buildExitCall receives as its target.
        return buildExitCall(invokedObject, className, methodName, params);
    }

    /** The exit call's correlation header (outside a transaction, the header that says there is none) goes into the request. */
    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] params,
                                     Throwable thrown, Object returnValue, TransactionContext5 transaction, int siteId) {
        // Without arguments, or without a request among them, the call goes out with no header.
        Object request = params == null ? null : selectTarget(params);
        if (request == null) {
            return;
        }
        // A transaction that has a record gets a header built from both. Anything else gets the
        // no-correlation header.
        String header = transaction != null && transaction.getRecord() != null
                ? TransactionDefinitionSet.buildHeader(transaction, transaction.getRecord())
                : TransactionDefinitionSet.getNoCorrelationHeader();
        // Whether an existing header is replaced depends on the resolver; the HttpClient 4 one
        // replaces it.
        resolver.addHeader(request, HttpCorrelationHeader.HEADER_NAME, header);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("correlation header " + header + " on " + request);
        }
    }
}
