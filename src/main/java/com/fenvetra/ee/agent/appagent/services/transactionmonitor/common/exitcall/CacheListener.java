/*
 * Observes configuration changes and sets the backend cache's maximum size from the transaction
 * monitor's current limit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.BoundedCacheMap;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the {@link ExitCallCache}'s values within the monitor's backend limit: on each configuration change the
 * bound is set again.
 */
public class CacheListener implements Observer {

    /**
     * The cache whose bound is adjusted, held by reference and shared with its owner.
     */
    private final BoundedCacheMap<String, String[]> cache;

    public CacheListener(BoundedCacheMap<String, String[]> cache) {
        this.cache = cache;
    }

    public void update(Observable source, Object change) {
        int limit = TransactionMonitorService3.getTransactionMonitor().getMaxDiscoveredBackends();
        // A limit of zero or less leaves the previous bound in place.
        if (limit > 0) {
            cache.setMaxSize(limit);
        }
    }
}
