/*
 * Wraps one ProcessCallGraph as the call-graph part of a process snapshot.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcessCallGraphData {

    private ProcessCallGraph callGraph;

    public ProcessCallGraph getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(ProcessCallGraph callGraph) {
        this.callGraph = callGraph;
    }
}
