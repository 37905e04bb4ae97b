/*
 * Sorts exit statistics in descending order of total time, using Long.compare with its arguments
 * swapped so that equal totals compare as zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/**
 * Orders exit statistics by total time taken, the most expensive first.
 */
class SummaryStatsComparator implements Comparator<SummaryStats> {

    public int compare(SummaryStats a, SummaryStats b) {
        return Long.compare(b.getTotalTime(), a.getTotalTime());
    }
}
