package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DeferredExitCallQueue;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEvaluator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNamingData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSummary;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumDatabase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A running business transaction: what was detected at its entry point, the exit calls it makes, its snapshot,
 * its errors and the correlation data it passes on. Implemented by {@code common.ChildTransaction}.
 */
public interface TransactionContext5 extends ExitCallFrame {

    // --- identity and naming

    BusinessTransaction2 getBusinessTransaction();

    BusinessTransaction2 getParentBusinessTransaction();

    String getGuid();

    String getParentId();

    String getTransactionName();

    void setTransactionName(String name);

    String getDescription();

    boolean isGuidBased();

    TransactionNamingData getNamingData();

    void setNamingData(TransactionNamingData namingData);

    TransactionState getTransactionState();

    void setTransactionState(TransactionState transactionState);

    /** The guid of the request this transaction was forked from (an asynchronous continuation), or null. */
    String getRequestId();

    void setRequestId(String requestId);

    long getStartTime();

    Thread getThread();

    // --- life cycle

    boolean isActive();

    void setActive(boolean active);

    void markStarted();

    boolean isClosed();

    void setClosed(boolean closed);

    boolean isCompleted();

    void setCompleted(boolean completed);

    boolean isDisabled();

    boolean isMonitored();

    void setInProgress(boolean inProgress);

    void cleanup();

    void setEntryPoint(TransactionContext2 entryPoint);

    TransactionContext2 getEntryPoint();

    boolean isInProgress();

    boolean isMarkerActive();

    void setEntryPoint(String entryPoint);

    boolean isEntryPoint();

    void setEntryFlag(boolean entryFlag);

    TransactionContext4 getSavedContext();

    EntryCallRegistry getCallRegistry();

    TransactionEvaluator getEvaluator();

    RequestState getRequestState();

    void setSummary(TransactionSummary summary);

    void recordMethodEnd(Object returnValue, String className, String methodName, Object[] params, Throwable thrown,
                         Object invokedObject, int state);

    // --- asynchronous work and continuations

    boolean isAsync();

    void setAsync(boolean async);

    boolean isAsyncEntryPoint();

    void setAsyncEntryPoint(boolean asyncEntryPoint);

    boolean isAsyncChild();

    void setAsyncChild(boolean asyncChild);

    boolean hasAsyncExits();

    boolean isBackground();

    boolean isContinuation();

    ExitCallContext2 getSnippet();

    void setSnippet(ExitCallContext2 snippet);

    TrackedTransaction getTrackedTransaction();

    void setSynchronous(boolean synchronous);

    // --- exit calls

    List<ExitPointDescriptor> getExitPoints();

    void setExitPoints(List<ExitPointDescriptor> exitPoints);

    ExitCallContext2 getExitCallContext();

    ExitCallEntry getExitCallEntry();

    void setExitCallEntry(ExitCallEntry entry);

    ExitCallFrame getExitCallFrame();

    TransactionRecord getStartingExitRecord();

    void addExitCallInfo(TransactionRecord record);

    void prepareExitCall();

    int getExitCallCount();

    int getNextExitCallIndex();

    String getExitCallGuid();

    ExitCallIdentity getExitCallIdentity();

    TransactionExitPointType getExitCallType();

    String getExitKey();

    boolean isExitCallLimitWarned();

    void setExitCallLimitWarned(boolean warned);

    DeferredExitCallQueue getDeferredQueue();

    ExitCallMetric getExitCallMetric(long timeId, boolean singleCount);

    void recordExitCall(boolean eligible, ExitCallMetric handle, long timeNS, boolean error);

    String getSequenceId();

    SimpleCounter getSequenceInfo();

    List<ExitPointDescriptor> getCallChain();

    int getCallDepth();

    String getCallKeyPrefix();

    void setCallKey(String callKey);

    List getCluster();

    String getMetricContext();

    Object getScopedIntercept();

    boolean isImplicitMatch();

    boolean isHotspotTracked();

    boolean isTracked();

    void setExitDetail(String detail);

    void setInterceptionLevel(String level);

    void setTimeFrameId(String timeFrameId);

    void setInNamingCall(boolean inNamingCall);

    void setInInitialContext(boolean inInitialContext);

    // --- correlation

    String getCorrelationHeader();

    void setCorrelationHeader(String header);

    boolean isCorrelated();

    void setCorrelated(boolean correlated);

    /** Whether the transaction's outgoing correlation headers carry cross-application data (its business transaction is registered). */
    boolean getCorrelationSettings();

    OutgoingCorrelationContext getOutgoingContext();

    Map[] getCorrelationMaps();

    boolean hasCorrelationMaps();

    String getEndToEndId();

    void setEndToEndId(String endToEndId);

    String getResponseId();

    void setResponseId(String responseId);

    boolean isResponseIdSuppressed();

    void setRootTn(boolean rootTn);

    void setDnCookieId(String dnCookieId);

    void setUseRca(boolean useRca);

    boolean includesExitPointHistory();

    boolean isDetailEnabled();

    ServiceInfo getServiceInfo();

    List<ContextProvider> getContexts();

    void setContexts(List<ContextProvider> contexts);

    TransactionData getTransactionData();

    // --- snapshot

    boolean hasSnapshot();

    Snapshot getSnapshot();

    void setSnapshot(Snapshot snapshot);

    /**
     * Adds data that application code gives the current transaction: the snapshot scope puts it in the transaction's
     * snapshot, when it takes one.
     *
     * @return whether the data was added
     */
    default boolean addData(String key, Object value, Set<DataScope> scopes) {
        if (!scopes.contains(DataScope.SNAPSHOTS) || !hasSnapshot() || getSnapshot() == null) {
            return false;
        }
        getSnapshot().addData(key, String.valueOf(value));
        return true;
    }

    /** Starts the request's snapshot (the action names its policy's call-stack key). */
    Snapshot createSnapshot(String action, String description, SnapshotService2 snapshotService);

    Snapshot createSnapshot(String action, String description, SnapshotService2 snapshotService, ExitCallData exitCallData);

    /** Whether a snapshot was taken of the request (hasSnapshot() reads it). */
    void setSnapshotted(boolean snapshotted);

    boolean isCallStackRequested();

    /** The call-stack key of the diagnostic session the request samples for. */
    void setCallStackKey(String callStackKey);

    /** Whether the request's hotspots take CPU time instead of wall time. */
    void setCollectCpu(boolean collectCpu);

    SnapshotPolicy getSnapshotPolicy();

    boolean isForcedSnapshot();

    boolean isSnapshotSuppressed();

    String getSnapshotId();

    void setSnapshotReason(String reason);

    void setSnapshotTriggered(boolean triggered);

    void setConditionalSnapshot(boolean conditional);

    void setErrorSnapshot(boolean errorSnapshot);

    void setCollectAll(boolean collectAll);

    void setSnapshotTime(String snapshotTime);

    void setCaptureRequested(boolean captureRequested);

    void setSampled(boolean sampled);

    void setSticky(boolean sticky);

    boolean isDiagnosticSession();

    void setDiagnosticSession(boolean diagnosticSession);

    boolean hasCallStack();

    CallStackCollector getCallStackCollector();

    List getCallStack();

    CallStackSnapshot getRootNode();

    EumDatabase getEumData();

    RequestUserExperience getUserExperience();

    void setUserExperience(RequestUserExperience userExperience);

    String getRequestSource();

    long getRunTime();

    long getTimestamp();

    long getThreshold();

    void setSlow(boolean slow);

    String getStallMessage();

    void setStallMessage(String message);

    int getSocketReadCount();

    long getSocketBytesRead();

    long getSocketReadTime();

    int getSocketWriteCount();

    long getSocketBytesWritten();

    long getSocketWriteTime();

    // --- errors and outcome

    Collection<ErrorRecord> getErrors();

    void addError(ErrorRecord error);

    boolean acceptError(ErrorRecord error);

    boolean hasErrors();

    boolean isErrorHandled();

    boolean isFlagged();

    void setFlagged(boolean flagged);

    boolean isFlagSuppressed();

    boolean isIgnored();

    boolean isSuppressed();

    /** Where the thread's request came from (origin tracking): copied from the thread context at the entry. */
    void setOriginId(String originId);

    void setOriginName(String originName);

    void setOriginData(String originData);

    String getOriginId();

    String getOriginName();

    String getOriginData();

    /** The snapshot policy named by the upstream tier (correlation), if any. */
    void setCisePolicyName(String cisePolicyName);

    String getCisePolicyName();

    void setTransactionData(TransactionData transactionData);

    // The servlet and service-endpoint members (http.servlet, serviceendpoints, Struts' hub setParameters)

    /** The request parameters an entry point gathered for the snapshot (a Struts action's), or null. */
    Map<String, String[]> getParameters();

    void setParameters(Map<String, String[]> parameters);

    /** The service endpoint the transaction went through; a snapshot taken later records it too. */
    void setServiceEndpointId(Long serviceEndpointId);

    /** The transaction's named values (a request URL, the request object), set by the entry points that begin it. */
    Map<String, Object> getProperties();

    // A transaction whose end waits to be flushed (an activity loop ends it when the loop comes
    // round again).
    boolean isPendingFlush();

    // A multithreaded transaction is left pending when its starting method returns
    void setPendingFlush(boolean pendingFlush);

    // proxy: what AgentProxyService sets and reads on the transaction it runs for a language agent's request
    // (ChildTransaction has them).
    boolean isSampled();

    void setTracked(boolean tracked);

    void setPendingTime(long pendingTime);

    void setTransactionKey(String transactionKey);

    boolean hasTransactionState();

    String getTransactionStateName();

    ThresholdResult getStateSnapshot();

    void setErrorText(String errorText);
}
