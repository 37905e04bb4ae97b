/*
 * Holds one diagnostic session's collection settings and, as the call-graph policy of its
 * snapshots, answers whether the next one keeps its call graph. The four constructor values never
 * change. The outlier flag, target count and attempt cap are volatile, so a configuration thread
 * can set them while request threads read them. accepts counts attempts under the instance lock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * How a business transaction's diagnostic session collects, from its snapshot collection policy: how many
 * snapshots over how many minutes, the slow and error percentages that start a session, and whether only the
 * outliers keep their call graphs (at most maxOutlierAttempts of them).
 */
public class SnapshotCollectionState implements Snapshot.CallGraphPolicy {

    private final int totalSnapshots;
    private final int durationMinutes;
    private final int slowThreshold;
    private final int errorThreshold;
    private volatile boolean collectOutliersOnly;
    /**
     * Starts equal to totalSnapshots; setSnapshotsToCollect may change it later, while toString
     * still reports totalSnapshots.
     */
    private volatile int snapshotsToCollect;
    /**
     * Defaults to 0, so with outliers only and no cap set, accepts refuses every call graph.
     */
    private volatile int maxOutlierAttempts;
    private int outlierAttempts;

    public SnapshotCollectionState(int totalSnapshots, int durationMinutes, int slowThreshold, int errorThreshold) {
        this.totalSnapshots = totalSnapshots;
        this.durationMinutes = durationMinutes;
        this.slowThreshold = slowThreshold;
        this.errorThreshold = errorThreshold;
        this.snapshotsToCollect = totalSnapshots;
    }

    public int getSlowThreshold() {
        return slowThreshold;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public int getSnapshotsToCollect() {
        return snapshotsToCollect;
    }

    public void setCollectOutliersOnly(boolean collectOutliersOnly) {
        this.collectOutliersOnly = collectOutliersOnly;
    }

    public void setSnapshotsToCollect(int snapshotsToCollect) {
        this.snapshotsToCollect = snapshotsToCollect;
    }

    public void setMaxOutlierAttempts(int maxOutlierAttempts) {
        this.maxOutlierAttempts = maxOutlierAttempts;
    }

    /** With outliers only, a call graph is kept for the first maxOutlierAttempts snapshots of the session. */
    public synchronized boolean accepts(long snapshotId, int timeTakenMillis) {
        // The short-circuit leaves the counter untouched when outliers-only is off. Otherwise the
        // post-increment compares the old count, so with a cap of 2 the calls see 0 and 1 (true),
        // then 2 (false).
        return !collectOutliersOnly || outlierAttempts++ < maxOutlierAttempts;
    }

    public String toString() {
        return totalSnapshots + " snapshots in " + durationMinutes + " min (slow " + slowThreshold + "%, error "
                + errorThreshold + "%)";
    }
}
