/*
 * Holds one business transaction's id, snapshot GUID, run count and total time for an element of a
 * process snapshot.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * How often and how long one business transaction ran through an element of a process snapshot.
 */
public class ProcCallElementBTData {

    private long btID;
    private String btSnapGUID;
    private long count;
    /**
     * The average per run is totalTime divided by count, so 200 over 4 gives 50. Nothing here
     * keeps count above zero.
     */
    private long totalTime;

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public void setBtSnapGUID(String btSnapGUID) {
        this.btSnapGUID = btSnapGUID;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
