/*
 * A mutable pair of a split operation string and an int type code. This class accepts any int
 * value for the type code, and a new instance holds 0.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

public class SplitConfig {

    private String splitOperation;
    private int splitOperationType;

    public String getSplitOperation() {
        return splitOperation;
    }

    public int getSplitOperationType() {
        return splitOperationType;
    }

    public void setSplitOperation(String splitOperation) {
        this.splitOperation = splitOperation;
    }

    public void setSplitOperationType(int splitOperationType) {
        this.splitOperationType = splitOperationType;
    }
}
