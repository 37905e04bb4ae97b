/*
 * At the start of request handling, when injection is active and the method has an argument,
 * records the first argument as a servlet entry point for the calling class through a new
 * EumDataCollector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoBridge;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Bound on the request handling of the container (EUMRuleManager): the request gets the EUM script and the lazy
 * EUM metadata as attributes, for pages that put them in by hand ({@link EumDataCollector#recordEntryPoint}).
 */
public class EumRequestInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // Without arguments there is no request object to record, and with injection off nothing
        // is recorded.
        if (params != null && params.length > 0 && EumConfigManager.getInstance().isInjectionActive()) {
            new EumDataCollector(EumConfigManager.getInstance(), ReflectiveRequestAccessor.getInstance(),
                    RequestInfoBridge.getInstance(), TransactionMonitorService3.getTransactionMonitor())
                    .recordEntryPoint(TransactionEntryPointType.SERVLET, params[0], className);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Needed because onMethodBeginTracked reads the request from params[0].
        return true;
    }
}
