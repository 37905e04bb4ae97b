/*
 * Gathers a process snapshot: its summary, the call graph and allocation graph each in a wrapper,
 * the business transactions that ran through it, and the transaction properties as name-value
 * pairs. Each part is set on its own, so any part left unset reads back as null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class ProcessSnapshotData {

    private ProcessAllocationGraphData allocationData;
    private ProcessSnapshotDataSummary processSnapshotDataSummary;
    private ProcessCallGraphData snapshotData;
    private NameValuePair[] transactionProperties;

    public ProcessAllocationGraphData getAllocationData() {
        return allocationData;
    }

    /**
     * Returns the wrapper; its ProcessCallGraph is reached through getCallGraph.
     */
    public ProcessCallGraphData getSnapshotData() {
        return snapshotData;
    }

    public void setAllocationData(ProcessAllocationGraphData allocationData) {
        this.allocationData = allocationData;
    }

    public void setProcessSnapshotDataSummary(ProcessSnapshotDataSummary processSnapshotDataSummary) {
        this.processSnapshotDataSummary = processSnapshotDataSummary;
    }

    public void setSnapshotData(ProcessCallGraphData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    /**
     * Held for the snapshot as a whole, apart from the per-element data a ProcCallElement carries.
     */
    private ProcCallElementBTData[] btCalls;

    public void setBtCalls(ProcCallElementBTData[] btCalls) {
        this.btCalls = btCalls;
    }

    public ProcessSnapshotDataSummary getProcessSnapshotDataSummary() {
        return processSnapshotDataSummary;
    }

    public NameValuePair[] getTransactionProperties() {
        return transactionProperties;
    }
}
