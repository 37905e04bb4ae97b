/*
 * Extends CallElement with per-business-transaction data for one element of a process snapshot,
 * kept as the array it is given.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * A call element of a process snapshot, with the business transactions that ran through it.
 */
public class ProcCallElement extends CallElement {

    private ProcCallElementBTData[] procCallElementBTDataArr;

    public void setProcCallElementBTDataArr(ProcCallElementBTData[] procCallElementBTDataArr) {
        this.procCallElementBTDataArr = procCallElementBTDataArr;
    }
}
