package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class RequestSegmentData {

    private long businessTransactionId;
    private boolean delayedDeepDive;
    private int delayedDeepDiveOffSet;
    private boolean exitCallsDataTruncated;
    private String exitCallsDataTruncationMessage;
    private boolean firstInChain;
    private boolean hasDeepDiveData;
    private TransactionSnapshotData snapshotData;
    private SnapshotExitCall[] snapshotExitCalls;
    private String summary;
    private int timeTakenInMilliSecs;
    private Object deepDivePolicy;
    private String diagnosticSessionGUID;
    private NameValuePair[] logMessages;
    private String requestGUID;

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public Object getDeepDivePolicy() {
        return deepDivePolicy;
    }

    public int getDelayedDeepDiveOffSet() {
        return delayedDeepDiveOffSet;
    }

    public String getDiagnosticSessionGUID() {
        return diagnosticSessionGUID;
    }

    public NameValuePair[] getLogMessages() {
        return logMessages;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public SnapshotExitCall[] getSnapshotExitCalls() {
        return snapshotExitCalls;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isDelayedDeepDive() {
        return delayedDeepDive;
    }

    public boolean isExitCallsDataTruncated() {
        return exitCallsDataTruncated;
    }

    public boolean isFirstInChain() {
        return firstInChain;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public void setDelayedDeepDive(boolean delayedDeepDive) {
        this.delayedDeepDive = delayedDeepDive;
    }

    public void setDelayedDeepDiveOffSet(int delayedDeepDiveOffSet) {
        this.delayedDeepDiveOffSet = delayedDeepDiveOffSet;
    }

    public void setExitCallsDataTruncated(boolean exitCallsDataTruncated) {
        this.exitCallsDataTruncated = exitCallsDataTruncated;
    }

    public void setExitCallsDataTruncationMessage(String exitCallsDataTruncationMessage) {
        this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
    }

    public void setFirstInChain(boolean firstInChain) {
        this.firstInChain = firstInChain;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public void setSnapshotData(TransactionSnapshotData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls) {
        this.snapshotExitCalls = snapshotExitCalls;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }
}
