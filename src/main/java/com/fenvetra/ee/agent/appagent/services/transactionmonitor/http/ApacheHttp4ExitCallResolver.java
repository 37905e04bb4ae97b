/*
 * Replaces the reflective HttpClient 3 write with a direct typed call for HttpClient 4 requests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import org.apache.http.HttpRequest;
import org.apache.log4j.Logger;

/**
 * Writes a header into an HttpClient 4 request; a header already there under that name is replaced.
 */
public class ApacheHttp4ExitCallResolver extends ApacheHttpExitCallResolver {

    public ApacheHttp4ExitCallResolver(Logger logger) {
        super(logger);
    }

    @Override
    public void addHeader(Object request, String name, String value) {
        // Any other object gets no header; it is only logged at debug, and no reflection is tried.
        if (request instanceof HttpRequest) {
            ((HttpRequest) request).setHeader(name, value);
        } else if (logger.isDebugEnabled()) {
            logger.debug("not an HttpClient 4 request: " + request);
        }
    }
}
