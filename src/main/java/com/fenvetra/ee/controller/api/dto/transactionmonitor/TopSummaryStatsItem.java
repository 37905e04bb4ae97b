/*
 * Holds one aggregated row of call statistics: a count with minimum, maximum and total times, plus
 * the source component, target identifier, rollup type, start time and ids of sample snapshots.
 * Every field is set independently through its setter, and nothing here derives one value from
 * another, so keeping them consistent is up to the caller.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;

public class TopSummaryStatsItem {

    private String detailString;
    private String type;
    private long maxTime;
    private long minTime;
    /**
     * No average is stored; one would be totalTime divided by count, which needs a guard for a
     * count of zero.
     */
    private long totalTime;
    private int count;
    private long fromComponentId;
    private int rollupType;
    private String[] snapshotIds;
    private long startTime;
    private TransactionFlowItemIdentifier toIdentifier;

    public void setFromComponentId(long fromComponentId) {
        this.fromComponentId = fromComponentId;
    }

    public void setRollupType(int rollupType) {
        this.rollupType = rollupType;
    }

    public void setSnapshotIds(String[] snapshotIds) {
        this.snapshotIds = snapshotIds;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setToIdentifier(TransactionFlowItemIdentifier toIdentifier) {
        this.toIdentifier = toIdentifier;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
