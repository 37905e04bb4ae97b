/*
 * Observer that, on each notification, reads the monitor's exit-call limit and applies it as the
 * maximum size of the pending-call map. This happens only when the map is a BoundedCacheMap.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the registry's pending (not yet resolved) calls within the monitor's exit-call limit: on each configuration
 * change the bound is set again.
 */
public class PendingCallListener implements Observer {

    private final ActiveRequestMap<ExitCallInfo, String> pendingCalls;

    public PendingCallListener(ActiveRequestMap<ExitCallInfo, String> pendingCalls) {
        this.pendingCalls = pendingCalls;
    }

    public void update(Observable source, Object change) {
        // Neither the source nor the change argument is read; the limit is fetched fresh on every
        // notification.
        int limit = TransactionMonitorService3.getMaxExitCalls();
        // A limit of 0 or less, or a map that is not a BoundedCacheMap, leaves the current bound
        // as it is. For example, a limit of 500 sets the maximum size to 500.
        if (limit > 0 && pendingCalls instanceof BoundedCacheMap) {
            ((BoundedCacheMap<ExitCallInfo, String>) pendingCalls).setMaxSize(limit);
        }
    }
}
