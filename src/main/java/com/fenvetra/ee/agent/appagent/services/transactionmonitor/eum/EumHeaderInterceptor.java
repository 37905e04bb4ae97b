/*
 * At method begin, passes the current thread's EUM metadata and marker, together with the request
 * being served and the response the method is called on, to a new EumDataCollector that adds them
 * to the response. The header entry and exit rule interceptors share inject.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoBridge;

/**
 * Bound on the response header methods of the container (EUMRuleManager): the EUM metadata of the request the
 * thread serves goes into the response as a cookie ({@link EumDataCollector#collect}).
 */
public class EumHeaderInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        inject(invokedObject);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }

    /** Adds the EUM metadata of the thread to the response, under the marker of the request. */
    static void inject(Object response) {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // The builder and the request come from the calling thread, so inject must run on the
        // thread serving the request.
        EumMetadataBuilder builder = monitor.getThreadContext().getEumBuilder();
        HttpRequestData request = monitor.getThreadContext().getRequestData();
        // Nothing is added when the response is null, when the thread serves no request or when
        // the builder is disabled, for example after markUsed.
        if (response != null && request != null && builder.isEnabled()) {
            // A new collector is built on every call from the singleton config, request accessor
            // and bridge.
            new EumDataCollector(EumConfigManager.getInstance(), ReflectiveRequestAccessor.getInstance(),
                    RequestInfoBridge.getInstance(), monitor)
                    .collect(builder.buildValue(), request.getRequest(), response, false, true, builder.getMarkerValue());
        }
    }
}
