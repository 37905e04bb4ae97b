/*
 * Groups exit-call statistics by component, creating a component's provider on its first record.
 * On drain it hands the whole map to the reporter and starts a fresh one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * The exit-call statistics of the current report interval, one {@link TopSummaryStatsProvider} per application
 * component (null: this node). Not thread-safe: the reporter records and drains under its lock.
 */
public class ExitCallStatsStore {

    private Map<String, TopSummaryStatsProvider> providers = new HashMap<String, TopSummaryStatsProvider>();

    public void record(String identifier, String type, String component, int count, int totalTime, int maxTime,
                       int minTime, String detail) {
        // HashMap accepts a null key, so records for this node share the one provider stored under
        // null.
        TopSummaryStatsProvider provider = providers.get(component);
        if (provider == null) {
            provider = new TopSummaryStatsProvider();
            providers.put(component, provider);
        }
        provider.getStore().record(identifier, type, detail, count, totalTime, maxTime, minTime);
    }

    /** The statistics gathered since the last drain; the store starts over empty. */
    public Map<String, TopSummaryStatsProvider> drain() {
        // The map is swapped rather than cleared, so the caller keeps the returned map to itself
        // while later records go into the new one.
        Map<String, TopSummaryStatsProvider> drained = providers;
        providers = new HashMap<String, TopSummaryStatsProvider>();
        return drained;
    }
}
