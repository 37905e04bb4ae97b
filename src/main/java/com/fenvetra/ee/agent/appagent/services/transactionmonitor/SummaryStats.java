/*
 * Accumulates the count, total, maximum and minimum time of one exit across many add calls. Max
 * and min start at the opposite extremes so that the first add always replaces them; before any
 * add, getMaxTime returns Long.MIN_VALUE and getMinTime returns Long.MAX_VALUE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The aggregated calls of one exit (destination, exit type and call detail) in a report interval.
 */
public class SummaryStats {

    /** How many distinct exits a component's store keeps per interval. */
    public static final int DEFAULT = 1000;

    final String identifier;
    final String type;
    private final String detailString;
    private int count;
    private long totalTime;
    private long maxTime = Long.MIN_VALUE;
    private long minTime = Long.MAX_VALUE;
    /**
     * getSnapshotIds returns this same list, so callers add to and read it in place.
     */
    private final List<String> snapshotIds = new ArrayList<String>();

    SummaryStats(String identifier, String type, String detailString) {
        this.identifier = identifier;
        this.type = type;
        this.detailString = detailString;
    }

    /** Adds calls; a negative max or min time (not measured) counts as the calls' average. */
    void add(int calls, long total, long max, long min) {
        // With zero or negative calls, the total itself stands in for the average so that no
        // division happens; e.g. calls 4, total 100 and max -1 record a max of 25.
        long average = calls > 0 ? total / calls : total;
        // Count and total are plain additions with no bounds check.
        count += calls;
        totalTime += total;
        maxTime = Math.max(maxTime, max < 0 ? average : max);
        minTime = Math.min(minTime, min < 0 ? average : min);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDetailString() {
        return detailString;
    }

    public int getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public List<String> getSnapshotIds() {
        return snapshotIds;
    }
}
