/*
 * Stores a hotspot call graph as parallel arrays of method ids, start times and end times, with a
 * run count and the exit calls. Two maps keyed by method id give each id's resolved call and its
 * Class.method name. addTransformationIdInfo fills both maps at once, and a later call for the
 * same id overwrites both.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * The call graph of a hotspot snapshot as runs: per run the id of the method and its start and end times, with
 * the resolved call and the name of each method id.
 */
public class HotspotCallGraph {

    private int[] transformationIds;
    private int[] startTimes;
    private int[] endTimes;
    /**
     * The number of runs, passed in apart from the arrays rather than taken from their lengths.
     */
    private int length;
    private SnapshotExitCall[] exitCalls;
    private Map<Integer, ResolvedCall> transformationIdDetails = new HashMap<Integer, ResolvedCall>();
    private Map<Integer, String> transformationIdNames = new HashMap<Integer, String>();

    public HotspotCallGraph() {
    }

    /**
     * Keeps the given arrays themselves, so later changes to them show up here.
     */
    public HotspotCallGraph(int[] transformationIds, int[] startTimes, int[] endTimes, int length,
                            SnapshotExitCall[] exitCalls) {
        this.transformationIds = transformationIds;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
        this.length = length;
        this.exitCalls = exitCalls;
    }

    public void addTransformationIdInfo(int transformationId, String className, String methodName,
                                        ResolvedCall call) {
        transformationIdDetails.put(transformationId, call);
        // Joins class and method with a dot, so Foo and bar give Foo.bar.
        transformationIdNames.put(transformationId, className + "." + methodName);
    }

    public Map<Integer, ResolvedCall> getTransformationIdDetails() {
        return transformationIdDetails;
    }

    public int[] getStartTimes() {
        return startTimes;
    }

    public int[] getEndTimes() {
        return endTimes;
    }
}
