/*
 * Keeps a running total of error events per business transaction in a map guarded by the object's
 * lock.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;

import java.util.HashMap;
import java.util.Map;

/** Error events counted per business transaction (errors outside any are counted under null). */
public class ErrorEventMetrics {

    private final Map<BusinessTransaction2, Long> counts = new HashMap<BusinessTransaction2, Long>();

    public synchronized void record(BusinessTransaction2 businessTransaction, int count) {
        Long previous = counts.get(businessTransaction);
        // The first report stores the count widened to long, and later ones add to it: record(bt,
        // 2) then record(bt, 3) leaves 5. HashMap accepts the null key, so errors outside a
        // transaction accumulate under null.
        counts.put(businessTransaction, previous == null ? (long) count : previous + count);
    }
}
