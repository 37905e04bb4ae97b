/*
 * Carries one call graph: the root element, the total element count, the hotspot view, the
 * truncation flag and message, the CPU-time flags, the excluded packages and the elements as a
 * list in tree order. Each field is filled through its setter. Getters exist for the root, the
 * hotspot graph, the count and the truncation flag.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.CompatList;

public class CallGraph {

    private boolean cpuTimeEnabled;
    private boolean dataTruncated;
    private String dataTruncationMessage;
    private HotspotCallGraph hotspotCallGraph;
    private CallElement root;
    /**
     * Set on its own rather than counted from root, so it stays unchanged when setRoot is called.
     */
    private int totalElementCount;

    public HotspotCallGraph getHotspotCallGraph() {
        return hotspotCallGraph;
    }

    public CallElement getRoot() {
        return root;
    }

    public int getTotalElementCount() {
        return totalElementCount;
    }

    public boolean isDataTruncated() {
        return dataTruncated;
    }

    public void setCpuTimeEnabled(boolean cpuTimeEnabled) {
        this.cpuTimeEnabled = cpuTimeEnabled;
    }

    public void setDataTruncated(boolean dataTruncated) {
        this.dataTruncated = dataTruncated;
    }

    public void setDataTruncationMessage(String dataTruncationMessage) {
        this.dataTruncationMessage = dataTruncationMessage;
    }

    public void setHotspotCallGraph(HotspotCallGraph hotspotCallGraph) {
        this.hotspotCallGraph = hotspotCallGraph;
    }

    public void setRoot(CallElement root) {
        this.root = root;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    /**
     * Holds the same elements as the tree under root, flattened in tree order; the setter keeps
     * the caller's list itself, not a copy.
     */
    private CompatList callElementQueue;

    /** @param callElementQueue the elements in tree order */
    public void setCallElementQueue(CompatList callElementQueue) {
        this.callElementQueue = callElementQueue;
    }

    /**
     * Kept as one comma-separated string; nothing here splits it into packages.
     */
    private String excludedPackages;
    private boolean extendedCpuTimeEnabled;

    /** @param excludedPackages the packages left out of the graph, comma separated */
    public void setExcludedPackages(String excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public void setExtendedCpuTimeEnabled(boolean extendedCpuTimeEnabled) {
        this.extendedCpuTimeEnabled = extendedCpuTimeEnabled;
    }
}
