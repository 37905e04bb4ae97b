/*
 * Sorts snapshots by time taken, largest first.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Comparator;

/**
 * Orders snapshots slowest first, for the call graphs worth building when not all can be.
 */
class CallGraphComparator implements Comparator<Snapshot> {

    CallGraphComparator(Object unused) {
    }

    public int compare(Snapshot a, Snapshot b) {
        // The operands are swapped for descending order, and Integer.compare avoids the overflow
        // of subtracting.
        return Integer.compare(b.getTimeTaken(), a.getTimeTaken());
    }
}
