/*
 * Names a call from the current thread's HTTP request rather than from the intercepted method.
 * evaluate reads the request URL from the thread context and keeps its first segmentCount
 * segments. It returns a source whose only non-null name is that path. The count is static, so one
 * setting applies to every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * The CXF entry's names: CXF serves its services through a servlet, so the call is named by the path of the servlet
 * request on the thread, cut to its first segments (their number is the "first-n-segments-in-cxf-path-name" property
 * that {@link WebServiceNamingConfig} takes).
 */
public class CxfPathNaming implements InstrumentationRule {

    /**
     * volatile, so a count set by configuration on one thread is seen by the threads serving
     * requests.
     */
    private static volatile int segmentCount = WebServiceNamingConfig.DEFAULT_SEGMENTS;

    public static void setSegmentCount(int count) {
        segmentCount = count;
    }

    public ReflectiveNameSource evaluate(Object invokedObject, String className, String methodName, Object[] params) {
        // Null when no request data is recorded on this thread; the name is then null too.
        HttpRequestData request = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getRequestData();
        String path = request == null ? null : request.getRequestUrl();
        // A null URL skips the cut and gives a null operation; otherwise StringUtils.firstSegments
        // keeps the configured number of leading segments.
        return new PathName(path == null ? null : StringUtils.firstSegments(path, segmentCount));
    }

    /** The path's first segments as the call's operation; the other names are unknown. */
    private static final class PathName implements ReflectiveNameSource {
        /**
         * May be null, and getOperation returns it as it is.
         */
        private final String path;

        PathName(String path) {
            this.path = path;
        }

        public String getOperation() {
            return path;
        }

        public String getEndpointUrl() {
            return null;
        }

        public String getSoapAction() {
            return null;
        }

        public String getWsdlLocation() {
            return null;
        }

        public String getOperationNamespace() {
            return null;
        }

        public String getPayload() {
            return null;
        }
    }
}
