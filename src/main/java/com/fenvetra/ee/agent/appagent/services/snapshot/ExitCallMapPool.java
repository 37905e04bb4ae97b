/*
 * Two static checks decide whether exit-call maps may be recycled; both are true only when the map
 * is an ActiveRequestMap, and a null map gives false.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;

import java.util.Map;

/**
 * Tells whether the exit-call maps of a snapshot, once consumed, may go back to the collection recycler: those
 * that are the agent's own request maps may, maps of any other kind stay with their owner.
 */
public final class ExitCallMapPool {

    /**
     * The class has only static methods, so no instance is ever made.
     */
    private ExitCallMapPool() {
    }

    public static boolean canRecycle(Map<String, SnapshotExitCall> calls) {
        return calls instanceof ActiveRequestMap;
    }

    public static boolean canRecycleNested(Map<String, Map<String, SnapshotExitCall>> callsByType) {
        return callsByType instanceof ActiveRequestMap;
    }
}
