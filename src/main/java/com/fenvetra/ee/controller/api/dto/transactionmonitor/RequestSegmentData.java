/*
 * Carries the snapshot of one request segment on one node. It records the business transaction the
 * segment belongs to, its duration, summary and user experience, the thread it ran on, its place
 * in a call chain, its deep-dive state and policy, the transaction snapshot data and exit calls,
 * and the error, log, business, HTTP and property data. Every field is a plain value filled
 * through its setter, and nothing here validates a field or derives one from another. Arrays are
 * kept and returned as the same objects, so changing an array a getter returned also changes this
 * segment.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class RequestSegmentData {

    /**
     * Links the segment to a business transaction, and stays zero if it is never set.
     */
    private long businessTransactionId;
    /**
     * The flag and the offset are stored apart, and nothing here requires the offset to be zero
     * when the flag is false. Test isDelayedDeepDive before using getDelayedDeepDiveOffSet.
     */
    private boolean delayedDeepDive;
    private int delayedDeepDiveOffSet;
    /**
     * Only the flag has a getter. The message is set separately, so a message can be present while
     * the flag is false.
     */
    private boolean exitCallsDataTruncated;
    private String exitCallsDataTruncationMessage;
    /**
     * Set on its own, so it is not forced to agree with whether callChain is empty.
     */
    private boolean firstInChain;
    /**
     * Read through isHasDeepDiveData, the bean getter name for a boolean field called
     * hasDeepDiveData.
     */
    private boolean hasDeepDiveData;
    private TransactionSnapshotData snapshotData;
    /**
     * snapshotExitSequence is stored apart as a String, and nothing here keeps it in step with
     * this array.
     */
    private SnapshotExitCall[] snapshotExitCalls;
    private String summary;
    /**
     * An int of milliseconds holds up to Integer.MAX_VALUE, which is about 24.8 days. The value is
     * stored as given.
     */
    private int timeTakenInMilliSecs;
    /**
     * The policy is a free String, not an enum, so nothing here checks its value.
     */
    private String deepDivePolicy;
    private String diagnosticSessionGUID;
    private NameValuePair[] logMessages;
    private String requestGUID;
    private String callChain;
    private long localStartTime;
    /**
     * A primitive array of ids, which stays null until setServiceEndPointIds is called.
     */
    private long[] serviceEndPointIds;

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public String getDeepDivePolicy() {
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

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public String getCallChain() {
        return callChain;
    }

    /** The tiers the request came through before this one (empty for the first in its chain). */
    public void setCallChain(String callChain) {
        this.callChain = callChain;
    }

    public long getLocalStartTime() {
        return localStartTime;
    }

    /** The request's start on this node's clock. */
    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public long[] getServiceEndPointIds() {
        return serviceEndPointIds;
    }

    public void setServiceEndPointIds(long[] serviceEndPointIds) {
        this.serviceEndPointIds = serviceEndPointIds;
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

    private NameValuePair[] businessData;
    /**
     * A String rather than a RequestUserExperience, so a value such as SLOW is not checked against
     * the enum here. The same holds for endToEndUserExperience.
     */
    private String userExperience;
    private long applicationComponentNodeId;
    private long applicationComponentId;
    private long serverStartTime;
    private String stallDump;
    private String threadID;
    private String threadName;
    /**
     * Null until set, and readers must tell that apart from an empty array.
     */
    private long[] errorIDs;
    private boolean async;
    private String snapshotExitSequence;
    private NameValuePair[] transactionProperties;
    /**
     * The end-to-end latency and experience sit beside timeTakenInMilliSecs and userExperience,
     * and nothing here derives either pair from the other.
     */
    private long endToEndLatency;
    private String endToEndUserExperience;
    /**
     * The wait and block totals are longs, while timeTakenInMilliSecs is an int.
     */
    private long totalWaitTime;
    private long totalBlockTime;
    private String url;
    private String sessionID;
    private NameValuePair[] httpData;

    public void setBusinessData(NameValuePair[] businessData) {
        this.businessData = businessData;
    }

    public void setUserExperience(String userExperience) {
        this.userExperience = userExperience;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setStallDump(String stallDump) {
        this.stallDump = stallDump;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public boolean isHasDeepDiveData() {
        return hasDeepDiveData;
    }

    public void setErrorIDs(long[] errorIDs) {
        this.errorIDs = errorIDs;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setSnapshotExitSequence(String snapshotExitSequence) {
        this.snapshotExitSequence = snapshotExitSequence;
    }

    public void setLogMessages(NameValuePair[] logMessages) {
        this.logMessages = logMessages;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public void setEndToEndLatency(long endToEndLatency) {
        this.endToEndLatency = endToEndLatency;
    }

    public void setEndToEndUserExperience(String endToEndUserExperience) {
        this.endToEndUserExperience = endToEndUserExperience;
    }

    public void setTotalWaitTime(long totalWaitTime) {
        this.totalWaitTime = totalWaitTime;
    }

    public void setTotalBlockTime(long totalBlockTime) {
        this.totalBlockTime = totalBlockTime;
    }

    public void setDeepDivePolicy(String deepDivePolicy) {
        this.deepDivePolicy = deepDivePolicy;
    }

    public void setDiagnosticSessionGUID(String diagnosticSessionGUID) {
        this.diagnosticSessionGUID = diagnosticSessionGUID;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setHttpData(NameValuePair[] httpData) {
        this.httpData = httpData;
    }

    public TransactionSnapshotData getSnapshotData() {
        return snapshotData;
    }

    public int getTimeTakenInMilliSecs() {
        return timeTakenInMilliSecs;
    }

    public NameValuePair[] getTransactionProperties() {
        return transactionProperties;
    }
}
