/*
 * Carries a process allocation graph: its root elements, the number of roots, the total element
 * count and the elements as a list in tree order. Each part is filled through its own setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.CompatList;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;

public class ProcessAllocationGraph {

    /**
     * Set apart from roots, so it need not equal roots.length.
     */
    private int numRoots;
    private AllocationElement[] roots;
    private int totalElementCount;

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public void setRoots(AllocationElement[] roots) {
        this.roots = roots;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    private CompatList allocationElementQueue;

    /** @param allocationElementQueue the elements in tree order */
    public void setAllocationElementQueue(CompatList allocationElementQueue) {
        this.allocationElementQueue = allocationElementQueue;
    }
}
