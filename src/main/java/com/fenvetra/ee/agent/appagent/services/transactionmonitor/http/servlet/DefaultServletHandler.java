/*
 * Ignores its target apart from logging it. The name comes from the request data held by the
 * monitor's thread context, so only a status set on the thread that serves the request finds that
 * request; with no request data it logs at debug and returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import org.apache.log4j.Logger;

/** Counts a status under the URI of the servlet request the thread is serving. */
public class DefaultServletHandler implements ServletHandler {

    @Override
    public String resolveExitName(Logger logger, Object target) {
        HttpRequestData request = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getRequestData();
        if (request == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("no servlet request on the thread for " + target);
            }
            return null;
        }
        return request.getRequestUrl();
    }
}
