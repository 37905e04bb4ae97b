/*
 * Maps between a request segment and a process snapshot in both directions, copying summary fields
 * and transaction properties. toProcessSnapshot wraps a segment's single call graph root as a
 * one-root process call graph and always attaches empty allocation data. toCallGraphSegment and
 * toAllocationSegment both start from summarySegment: the first rebuilds a segment from the first
 * process root, the second only flags whether allocation data exists. A graph built by
 * toProcessSnapshot has exactly one root, so converting it back yields the same root.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotDataSummary;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;

/**
 * Turns a request segment with a call graph into the process snapshot of the node (its call graph as a process
 * call graph, its summary), and a process snapshot back into the segments that carry its call graph and its
 * allocation data.
 */
final class CallGraphConverter {

    private CallGraphConverter() {
    }

    static ProcessSnapshotData toProcessSnapshot(RequestSegmentData segment) {
        ProcessSnapshotData process = new ProcessSnapshotData();
        ProcessCallGraphData callGraphData = new ProcessCallGraphData();
        // Missing snapshot data or a missing call graph both leave callGraph null, and no process
        // call graph is set.
        CallGraph callGraph = segment.getSnapshotData() != null ? segment.getSnapshotData().getCallGraph() : null;
        // Without a root, the process snapshot carries call graph data with no call graph in it.
        if (callGraph != null && callGraph.getRoot() != null) {
            ProcessCallGraph processGraph = new ProcessCallGraph();
            processGraph.setRoots(new CallElement[] {callGraph.getRoot()});
            // The root count is set explicitly to match the one-element roots array.
            processGraph.setNumRoots(1);
            processGraph.setTotalElementCount(callGraph.getTotalElementCount());
            callGraphData.setCallGraph(processGraph);
        }
        process.setSnapshotData(callGraphData);
        // The allocation data is always a new empty object, never copied from the segment.
        process.setAllocationData(new ProcessAllocationGraphData());
        ProcessSnapshotDataSummary summary = new ProcessSnapshotDataSummary();
        summary.setHasDeepDiveData(segment.isHasDeepDiveData());
        summary.setSummary(segment.getSummary());
        summary.setTimeTakenInMilliSecs(segment.getTimeTakenInMilliSecs());
        summary.setRequestGUID(segment.getRequestGUID());
        summary.setLocalStartTime(segment.getLocalStartTime());
        process.setProcessSnapshotDataSummary(summary);
        process.setTransactionProperties(segment.getTransactionProperties());
        return process;
    }

    /** The segment of the process snapshot's call graph: its first root, with the snapshot's summary. */
    static RequestSegmentData toCallGraphSegment(ProcessSnapshotData process) {
        RequestSegmentData segment = summarySegment(process);
        // Both getSnapshotData() and its call graph must be non-null here; this method has no
        // fallback for them.
        ProcessCallGraph processGraph = process.getSnapshotData().getCallGraph();
        CallElement[] roots = processGraph.getRoots();
        CallGraph callGraph = new CallGraph();
        // A null or empty roots array gives a CallGraph with no root, while the element count is
        // still copied.
        if (roots != null && roots.length > 0) {
            callGraph.setRoot(roots[0]);
        }
        callGraph.setTotalElementCount(processGraph.getTotalElementCount());
        TransactionSnapshotData snapshotData = new TransactionSnapshotData();
        snapshotData.setCallGraph(callGraph);
        segment.setSnapshotData(snapshotData);
        // The segment is always flagged as carrying deep-dive data, whatever the source summary
        // said.
        segment.setHasDeepDiveData(true);
        return segment;
    }

    /** The segment that announces the process snapshot's allocation data, sent with the process snapshot. */
    static RequestSegmentData toAllocationSegment(ProcessSnapshotData process) {
        RequestSegmentData segment = summarySegment(process);
        // The flag is true exactly when an allocation graph is present; getAllocationData() must
        // not be null.
        segment.setHasDeepDiveData(process.getAllocationData().getAllocationGraph() != null);
        return segment;
    }

    private static RequestSegmentData summarySegment(ProcessSnapshotData process) {
        RequestSegmentData segment = new RequestSegmentData();
        ProcessSnapshotDataSummary summary = process.getProcessSnapshotDataSummary();
        // Without a summary, the segment gets only the transaction properties.
        if (summary != null) {
            segment.setSummary(summary.getSummary());
            segment.setTimeTakenInMilliSecs(summary.getTimeTakenInMilliSecs());
            segment.setRequestGUID(summary.getRequestGUID());
            segment.setLocalStartTime(summary.getLocalStartTime());
        }
        segment.setTransactionProperties(process.getTransactionProperties());
        return segment;
    }
}
