package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One component's exit statistics of a report interval, by destination, exit type and call detail; at most
 * {@code capacity} distinct exits, later ones are not kept.
 */
public class SummaryStatsStore {

    private final int capacity;
    private final Map<String, SummaryStats> stats = new LinkedHashMap<String, SummaryStats>();

    public SummaryStatsStore(int capacity) {
        this.capacity = capacity;
    }

    public void record(String identifier, String type, String detail, int count, long totalTime, long maxTime, long minTime) {
        String key = identifier + '\u0000' + type + '\u0000' + detail;
        SummaryStats entry = stats.get(key);
        if (entry == null) {
            if (stats.size() >= capacity) {
                return;
            }
            entry = new SummaryStats(identifier, type, detail);
            stats.put(key, entry);
        }
        entry.add(count, totalTime, maxTime, minTime);
    }

    public SummaryStats[] toArray() {
        return stats.values().toArray(new SummaryStats[stats.size()]);
    }

    public int size() {
        return stats.size();
    }
}
