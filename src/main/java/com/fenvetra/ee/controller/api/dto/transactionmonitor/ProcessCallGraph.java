/*
 * Carries a process call graph: the root elements, the number of roots, the total element count
 * and a tree-order list of the elements. The roots and the total can be read back.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.CompatList;

public class ProcessCallGraph {

    /**
     * Set apart from roots, so it need not equal roots.length. getRoots returns the array itself.
     */
    private int numRoots;
    private CallElement[] roots;
    private int totalElementCount;

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public void setRoots(CallElement[] roots) {
        this.roots = roots;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    private CompatList callElementQueue;

    /** @param callElementQueue the elements in tree order */
    public void setCallElementQueue(CompatList callElementQueue) {
        this.callElementQueue = callElementQueue;
    }

    public CallElement[] getRoots() {
        return roots;
    }

    public int getTotalElementCount() {
        return totalElementCount;
    }
}
