/*
 * Wraps one ProcessAllocationGraph as the allocation part of a process snapshot.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcessAllocationGraphData {

    private ProcessAllocationGraph allocationGraph;

    public void setAllocationGraph(ProcessAllocationGraph allocationGraph) {
        this.allocationGraph = allocationGraph;
    }

    public ProcessAllocationGraph getAllocationGraph() {
        return allocationGraph;
    }
}
