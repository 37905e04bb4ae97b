package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import org.apache.log4j.Logger;

/** Names what an HTTP error status is counted under (HttpStatusCounter), for the call that set it. */
public interface ServletHandler {

    /** The name, or null when there is none; target is the object whose method set the status. */
    String resolveExitName(Logger logger, Object target);
}
