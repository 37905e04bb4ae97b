/*
 * Wraps one call graph for a snapshot; getCallGraph returns null until setCallGraph has been
 * called.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class TransactionSnapshotData {

    private CallGraph callGraph;

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }
}
