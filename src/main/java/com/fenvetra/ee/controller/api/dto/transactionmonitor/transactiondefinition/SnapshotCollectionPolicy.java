/*
 * Gathers the settings that decide when snapshots are collected: automatic collection by error and
 * slow volume percentages, collection on every nth occurrence, and collection on SLA violation
 * with a count, a duration and outlier limits. All fields are read-only here, so instances built
 * in this code keep zero and false defaults.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class SnapshotCollectionPolicy {

    /**
     * These thresholds are plain ints; no range is enforced here.
     */
    private int automaticErrorVolumePercentageThreshold;
    private int automaticSlowVolumePercentageThreshold;
    private int maxAttemptsForOutliersOnSLAViolation;
    private int nthOccurance;
    private int numberOfSnapshotsToCollectOnSLAViolation;
    /**
     * The duration is counted in minutes, not seconds.
     */
    private int onSLAViolationSnapshotCollectionDurationInMinutes;
    private boolean collectOutliersOnlyOnSLAViolation;
    private boolean collectSnapshotOnSLAViolationEnabled;
    private boolean occuranceSnapshotCollectionEnabled;

    public int getAutomaticErrorVolumePercentageThreshold() {
        return automaticErrorVolumePercentageThreshold;
    }

    public int getAutomaticSlowVolumePercentageThreshold() {
        return automaticSlowVolumePercentageThreshold;
    }

    public int getMaxAttemptsForOutliersOnSLAViolation() {
        return maxAttemptsForOutliersOnSLAViolation;
    }

    public int getNthOccurance() {
        return nthOccurance;
    }

    public int getNumberOfSnapshotsToCollectOnSLAViolation() {
        return numberOfSnapshotsToCollectOnSLAViolation;
    }

    public int getOnSLAViolationSnapshotCollectionDurationInMinutes() {
        return onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public boolean isCollectOutliersOnlyOnSLAViolation() {
        return collectOutliersOnlyOnSLAViolation;
    }

    public boolean isCollectSnapshotOnSLAViolationEnabled() {
        return collectSnapshotOnSLAViolationEnabled;
    }

    public boolean isOccuranceSnapshotCollectionEnabled() {
        return occuranceSnapshotCollectionEnabled;
    }
}
