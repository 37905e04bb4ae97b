/*
 * Base header writer for Apache requests. The default addHeader reaches setRequestHeader by
 * reflection, and subclasses override it for other client versions using the shared protected
 * logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Writes a header into an HttpClient 3 request (an HttpMethod, reached by reflection: the agent does not link
 * against that client).
 */
public class ApacheHttpExitCallResolver {

    /**
     * These parameter types select setRequestHeader(String, String) exactly.
     */
    private static final Class<?>[] HEADER_ARGS = {String.class, String.class};

    protected final Logger logger;

    public ApacheHttpExitCallResolver(Logger logger) {
        this.logger = logger;
    }

    public void addHeader(Object request, String name, String value) {
        try {
            ReflectionUtil.invokeMethod(request, "setRequestHeader", HEADER_ARGS, new Object[] {name, value});
        } catch (ReflectionException2 e) {
            // Suppressed reflection failures are dropped silently. Others are logged, and none are
            // rethrown into the client call.
            if (!e.isSuppressed()) {
                logger.error("header not written to " + request.getClass().getName(), e);
            }
        }
    }
}
