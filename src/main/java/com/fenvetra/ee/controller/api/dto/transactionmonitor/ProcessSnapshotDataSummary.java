/*
 * Summarizes a process snapshot. It records whether the snapshot holds deep-dive call and
 * allocation data, its request id and GUID, a summary text, its duration in milliseconds, its
 * local start time, and the application, component, node and server start time. Fields are set one
 * by one, and only the deep-dive call flag, the summary, the duration, the GUID and the start time
 * have getters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcessSnapshotDataSummary {

    /**
     * The two deep-dive flags are set independently, so a snapshot can have allocation data
     * without call data, or the other way round.
     */
    private boolean hasDeepDiveAllocationData;
    private boolean hasDeepDiveData;
    private long snapshotRequestID;
    private String summary;
    /**
     * An int of milliseconds holds up to Integer.MAX_VALUE, which is about 24.8 days.
     */
    private int timeTakenInMilliSecs;

    public void setHasDeepDiveAllocationData(boolean hasDeepDiveAllocationData) {
        this.hasDeepDiveAllocationData = hasDeepDiveAllocationData;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public void setSnapshotRequestID(long snapshotRequestID) {
        this.snapshotRequestID = snapshotRequestID;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    private String requestGUID;
    private long localStartTime;

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    /**
     * The getter takes its name from the field hasDeepDiveData under the bean "is" prefix; the
     * allocation flag has no getter here.
     */
    public boolean isHasDeepDiveData() {
        return hasDeepDiveData;
    }

    public String getSummary() {
        return summary;
    }

    public int getTimeTakenInMilliSecs() {
        return timeTakenInMilliSecs;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public long getLocalStartTime() {
        return localStartTime;
    }

    // proxy: the node a language agent's process snapshot comes from (AgentProxyService.processProcSnapshot)
    private long applicationComponentId;
    private long applicationComponentNodeId;
    private String applicationId;
    /**
     * The application id is a String, while the component and node ids are longs.
     */
    private long serverStartTime;

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }
}
