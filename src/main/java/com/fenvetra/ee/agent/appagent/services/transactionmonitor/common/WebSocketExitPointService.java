/*
 * Registers under the WEBSOCKET exit-point type's name and, on each configuration, passes the
 * backend discovery rules and the sendingDisabled flag to the WebSocketExitCall singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The WEBSOCKET exit-point type (FullAppKernel's slot): the WebSocket interceptors are bound with the servlet
 * monitor's ({@link InterceptorRegistrar}); this service hands the controller's backend discovery rules to the
 * WebSocket exit calls' processor ({@link WebSocketExitCall}).
 */
public class WebSocketExitPointService extends AbstractToggleableService {

    @Override
    protected String getName() {
        return TransactionExitPointType.WEBSOCKET.name();
    }

    @Override
    public void configure(TransactionMonitorConfig transactionMonitorConfig, boolean sendingDisabled) {
        // The service keeps no state itself; repeated configure calls simply forward the latest
        // rules to the same singleton.
        WebSocketExitCall.getInstance().configure(transactionMonitorConfig.getBackendDiscoveryRules(), sendingDisabled);
    }
}
