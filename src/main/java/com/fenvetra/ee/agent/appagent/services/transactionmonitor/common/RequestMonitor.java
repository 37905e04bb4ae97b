/*
 * Holds per-request data for a snapshot segment. The business transaction, request GUID and root
 * call-stack node are fixed at construction; the rest are volatile fields filled later through
 * setters, so a value one thread writes is visible to another that reads it. One ServiceEndPoints
 * is created per monitor and the same instance is always returned, so callers add endpoints to it
 * directly. Request source, ids, run time, threshold, details and errors have setters only and are
 * read back solely by toString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.util.ServiceEndPoints;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a snapshot's segment tells of its request: the business transaction, the request's GUID and root frame, its
 * thread, times, user experience, business data, the contexts of its data gatherers and the service endpoints it
 * went through.
 */
public class RequestMonitor {

    private final BusinessTransaction2 businessTransaction;
    private final String requestGuid;
    private final CallStackSnapshot rootNode;
    /**
     * The same instance for the monitor's life; the getter hands out this object, not a copy.
     */
    private final ServiceEndPoints serviceEndPoints = new ServiceEndPoints();
    /**
     * Each field here is volatile on its own: a run of setter calls is not applied as a unit, so a
     * reader may see some new values next to older ones.
     */
    private volatile long startTime;
    private volatile String threadId;
    private volatile String threadName;
    private volatile boolean continuing;
    /**
     * NORMAL until a setter changes it.
     */
    private volatile RequestUserExperience userExperience = RequestUserExperience.NORMAL;
    /**
     * Starts as the immutable empty list; setModuleContexts stores whatever it is given.
     */
    private volatile List moduleContexts = Collections.emptyList();
    private volatile Map<String, String> businessData = Collections.emptyMap();
    private volatile String requestSource;
    private volatile long transactionId;
    private volatile long componentId;
    private volatile long runTime;
    private volatile long threshold;
    private volatile String details;
    private volatile Collection<ErrorRecord> exceptionInfo = Collections.emptyList();

    public RequestMonitor(BusinessTransaction2 businessTransaction, String requestGuid, CallStackSnapshot rootNode) {
        this.businessTransaction = businessTransaction;
        this.requestGuid = requestGuid;
        this.rootNode = rootNode;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return businessTransaction;
    }

    public String getRequestGuid() {
        return requestGuid;
    }

    public CallStackSnapshot getRootNode() {
        return rootNode;
    }

    public ServiceEndPoints getServiceEndPoints() {
        return serviceEndPoints;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public boolean isContinuing() {
        return continuing;
    }

    public void setContinuing(boolean continuing) {
        this.continuing = continuing;
    }

    public RequestUserExperience getUserExperience() {
        return userExperience;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public List getModuleContexts() {
        return moduleContexts;
    }

    public void setModuleContexts(List moduleContexts) {
        this.moduleContexts = moduleContexts;
    }

    public Map<String, String> getBusinessData() {
        return businessData;
    }

    public void setBusinessData(Map<String, String> businessData) {
        // A null map becomes the immutable empty map, so the getter never returns null and callers
        // must not modify that default.
        this.businessData = businessData != null ? businessData : Collections.<String, String>emptyMap();
    }

    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /** The errors the request met. */
    public void setExceptionInfo(Collection<ErrorRecord> exceptionInfo) {
        // A null collection becomes an empty list, which toString relies on when it calls size().
        this.exceptionInfo = exceptionInfo != null ? exceptionInfo : Collections.<ErrorRecord>emptyList();
    }

    @Override
    public String toString() {
        // Example: GUID "g1", no business transaction, source "web", transaction 7, component 3,
        // two errors, run 120, start 1000, threshold 500 and no details. This gives
        // "RequestMonitor[g1 bt=0 ", the user experience's text, then " source=web txn=7
        // component=3 errors=2 run=120ms at 1000 threshold=500]".
        return "RequestMonitor[" + requestGuid + " bt=" + (businessTransaction != null ? businessTransaction.getId() : 0)
                + " " + userExperience + " source=" + requestSource + " txn=" + transactionId + " component=" + componentId
                + " errors=" + exceptionInfo.size() + " run=" + runTime + "ms at " + startTime + " threshold=" + threshold + (details != null ? " " + details : "") + "]";
    }
}
