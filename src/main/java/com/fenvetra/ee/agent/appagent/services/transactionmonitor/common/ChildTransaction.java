/*
 * Represents one monitored transaction in the agent and carries every piece of per-transaction
 * state the transaction monitor reads or writes. The constructor ties it to a thread, a business
 * transaction and a transaction monitor, registers it with the hotspot controller, stamps the
 * start time and copies account and caller data from the monitor's thread context. While the
 * transaction runs, it gathers error records, socket counters, per-exit-point metric handles and
 * exit-call records. Its guid, name-registry entry, tracked transaction, data and correlation
 * objects are created lazily on first request. cleanup is the closing step: it flushes the
 * metrics, clears the frame, flushes deferred exit calls, fixes the end time and deactivates,
 * which also turns the debug marker off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetric;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MethodEntryHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.OutgoingCorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TrackedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerErrorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumDatabase;
import com.fenvetra.ee.agent.util.ActivatableComponent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.DebugMarker;
import com.fenvetra.ee.agent.util.HotspotController;
import com.fenvetra.ee.agent.util.IdSequence;
import com.fenvetra.ee.agent.util.ServiceEndPoints;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionTypes;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Identity is the integer id drawn from a static sequence at construction, so equals and hashCode
 * treat two instances as the same only when they carry that id. Methods marked synchronized guard
 * lazily created members and the exit-call list; most other fields are plain and assume
 * single-thread use.
 */
public final class ChildTransaction extends StandardMonitorStrategy implements TransactionContext5, ActivatableComponent {
	
	/**
	 * May be null, so several methods check it before use. In that case the constructor leaves
	 * monitoring off and skips the marker set-up.
	 */
	private final BusinessTransaction2 info;
	private BusinessTransaction2 secondaryInfo;
	private TransactionState transactionState;
	/**
	 * Ordered exit-point descriptors. isLastSegmentOpen and isIgnored read only the last element;
	 * setExitPoints can swap in another list, and only isLastSegmentOpen checks it for null.
	 */
	private List<ExitPointDescriptor> segments = CollectionUtils2.newList();
    private boolean sampled;
    private boolean tracked;
    private RequestUserExperience requestUserExperience;
    private boolean monitored;
    private String transactionName;
    private boolean disabled;
    /**
     * Works with inProgress: updateDebugMarker activates the marker only while both are true. It
     * starts true, so a transaction constructed with the marker enabled activates it at once.
     */
    private volatile boolean running = true;
    private volatile boolean paused = false;
    private String requestName;
    private String errorText;
    private ThresholdResult stateSnapshot;
    private TransactionNamingData errorDetails;
    private String label;
    private long startTime;
    private String correlationHeader;
    private boolean completed;
    private boolean remote = false;
    private String sessionKey;
    private TransactionContext2 snapshotInfo;
    private boolean exceptionOccurred;
    private boolean cancelled;
    private String referrer;
    private boolean finished = false;
    /**
     * Taken from the static sequence as each instance is built and narrowed to int. equals,
     * hashCode and getSequenceId all read it.
     */
    private final int id = (int) idGenerator.next();
    private boolean async;
    private TransactionContext2 baseSnapshot = null;
    /**
     * Changed only through addPendingCount by signed deltas, with no lower or upper bound.
     */
    private int pendingCount;
    private volatile boolean inProgress;
    private volatile boolean markerActive;
    private volatile boolean latched;
    private Snapshot snapshot;
    private ExitCallContext2 transactionLink;
    private long pendingTime;
    private boolean recorded;
    private boolean snapshotted;
    private volatile String callStackKey;
    private volatile boolean collectCpu;
    private String path;
    private volatile EumDatabase eumSession;
    private ServiceEndPoints timer;
    /**
     * Socket counters come in two sets. The primary set grows when a SocketActivity exists, which
     * happens only after the transaction has a snapshot. The secondary set grows otherwise. The
     * getters always add both sets together.
     */
    private long readBytesPrimary;
    private long writeBytesPrimary;
    private long readTotalPrimary;
    private long writeTotalPrimary;
    private int readCountPrimary;
    private int writeCountPrimary;
    private long readBytesSecondary;
    private long writeBytesSecondary;
    private long readTotalSecondary;
    private long writeTotalSecondary;
    private int readCountSecondary;
    private int writeCountSecondary;
    /**
     * Public depth counters moved by the start and end socket methods. They are not synchronized,
     * and nothing stops them going negative when the calls are unbalanced.
     */
    public int activeReads;
    public int activeWrites;
    /**
     * Starts true. It is changed only through setEligible.
     */
    private boolean eligible = true;
    private boolean usesIdentity;
    private String originPath;
    private String originHost;
    private boolean pendingFlush;
    private boolean ignoredFlag;
    private StackTraceElement[] stackTrace;
    private String accountId;
    /**
     * The monitor whose thread context is read by the constructor, createSnapshot and
     * isCallStackRequested.
     */
    private volatile TransactionMonitor parentContext;
    /**
     * Starts at zero in the constructor. prepareExitCall hands this same counter to each new
     * exit-call context. setSequence can replace it, and later exit calls then share the
     * replacement.
     */
    private SimpleCounter sequence;
    
    /**
     * Holds one handle per exit-point metric set. recordMetric fills it and flushMetrics flushes
     * it, but nothing removes entries. It is a plain HashMap, so callers must not record from
     * several threads at once.
     */
    private final Map<ExitPointMetricSet, MethodEntryHandle> metricStates = new HashMap<>();    
    /**
     * Created on the first getExitCallMetric call. flushMetrics skips it while it is still null.
     */
    private HashMap<Long, ExitCallMetric> timedEntries;
    private static final Logger LOG = Logger.getLogger(decode(prepare("")));
	   
    /**
     * Fetched once when the class loads. It may be null, so the constructor tests it before
     * tracking.
     */
    private static ThreadTracker threadTracker;
    static {
        // Static initializers run in textual order, so the sequence is set here before any
        // instance's id initializer can run. The declaration further down has no initializer, so
        // it does not reset this value.
        idGenerator = new IdSequence();
        threadTracker = TransactionMonitorService3.getTransactionMonitor().getThreadTracker();
    }
    
    
    
    /**
     * Uses the calling thread and the global transaction monitor.
     */
    public ChildTransaction(BusinessTransaction2 info) {
        this(info, ThreadUtils.currentThread(), TransactionMonitorService3.getTransactionMonitor());
    }

    /**
     * Binds to the calling thread but to the given monitor, for callers that hold their own
     * monitor.
     */
    public ChildTransaction(BusinessTransaction2 info, TransactionMonitor parentContext) {
        this(info, ThreadUtils.currentThread(), parentContext);
    }
    
    
    /**
     * Lets the caller name the thread while keeping the global monitor.
     */
    public ChildTransaction(BusinessTransaction2 info, Thread thread) {
        this(info, thread, TransactionMonitorService3.getTransactionMonitor());
    }

    /**
     * Field initializers, including the helpers built with this, run after super(thread) and
     * before this body. Those helpers therefore see the object before info, parentContext and
     * startTime are assigned.
     */
    public ChildTransaction(BusinessTransaction2 info, Thread thread, TransactionMonitor parentContext) {
        super(thread);
        this.info = info;
        this.parentContext = parentContext;
        
        if (info != null) {
            this.setMonitored(info.isMonitored());
            // With the marker enabled, the business transaction's id, not the thread's, goes to
            // the thread tracker. setInProgress(true) then activates the debug marker at once,
            // because running already defaults to true.
            if (info.isMarkerEnabled()) {
                if (threadTracker != null) {
                    long threadId = this.info.getId();
                    threadTracker.track(threadId);
                }
                
                this.setInProgress(true);
            }
        }
        
        // The stack is captured only when hotspot snapshots are active. isHotspotTracked,
        // getCallStack and getDebugString all depend on whether it was captured.
        if (SnapshotService.isHotspotActive()) {
            stackTrace = ThreadUtils.getStackTrace(Thread.currentThread());
        }
        
        HotspotController.getInstance().register(this);
        this.startTime = Clock.now();
        
        // A missing thread context is tolerated here. accountId and savedContext then stay null.
        TransactionContext3 pc = parentContext.getThreadContext();
        if (pc != null) {
            accountId = pc.getAccountId();
            // savedContext is declared further down without an initializer, so this assignment is
            // not overwritten by field initialization.
            savedContext = pc.getCallerTraceEntry();
        }
        sequence = new SimpleCounter(0);
    }
    
    public void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    public boolean isEligible() {
        return eligible;
    }

    /**
     * Records the latch only while latching is enabled agent-wide, so a call made while it is
     * disabled is lost.
     */
    public void markLatched() {        
        if (AgentContext.getInstance().isLatchingEnabled()) {
            this.latched = true;
        }    
    }
    
    /**
     * Reports false whenever latching is disabled, even if the flag was set earlier. Re-enabling
     * latching brings the stored value back.
     */
    public boolean isLatched() {
        return AgentContext.getInstance().isLatchingEnabled() ? this.latched : false;
    }
    
    public BusinessTransaction2 getBusinessTransaction() {
        return this.info;
    }
    
    /**
     * Null when the transaction has no business transaction.
     */
    public String getInfoKey() {
        return info != null ? this.info.getKey() : null;
    }
    
    public TransactionState getTransactionState() {
        return this.transactionState;
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    public void setExitPoints(List<ExitPointDescriptor> segments) {
        this.segments = segments;
    }

    public boolean isSampled() {
        return sampled;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    public Snapshot getSnapshotContext() {
        return this.getSnapshot();
    }

    public boolean isTracked() {
        return this.tracked;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    /**
     * Same as the full overload with no exit-call data.
     */
    public Snapshot createSnapshot(String action, String description, SnapshotService2 snapshotService) {
        return this.createSnapshot(action, description, snapshotService, null);
    }

    /**
     * Assembles the snapshot from this transaction. The session id comes from the EUM session if
     * one is set, and the account id and key come from the thread context when it has account
     * info. The result is not stored in the snapshot field; callers must pass it to setSnapshot
     * themselves.
     */
    public Snapshot createSnapshot(String action, String description, SnapshotService2 snapshotService, ExitCallData exitCallData) {
        String sessionId = null;
        if (eumSession != null) {
             sessionId = eumSession.getSessionId();
        }
        TransactionContext3 pc = parentContext.getThreadContext();
        String asyncEntryPoint = null;
        String asyncRum = null;
        // The account id goes into the constructor, while the account key is applied afterwards
        // and only when present.
        if (pc.hasAccountInfo()) {
            asyncEntryPoint = pc.getAccountId();
            asyncRum = pc.getAccountKey();
        }
        Snapshot snapshot = new Snapshot(this, action, description, snapshotService, exitCallData, sessionId, asyncEntryPoint);
        if (asyncRum != null) {
            snapshot.setAccountKey(asyncRum);
        }
        
        // getTransactionKey inside this message can register a name in the name registry, so
        // turning on debug logging can trigger that registration earlier.
        if (LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[19] + this.getBusinessTransaction().getKey() + STRINGS[18] + this.getTransactionKey() + STRINGS[17] + sessionId + "");
        }
        
        // Records the action on the EUM session with the second argument false, once the snapshot
        // exists.
        if (eumSession != null) {
            eumSession.recordAction(action, false);
        }
        // The service endpoint id set through setServiceEndpointId is copied onto every snapshot
        // built while it is non-null.
        if (serviceEndpointId != null) {
            snapshot.setServiceEndpointId(serviceEndpointId);
        }
        
        return snapshot;
    }

    
    public Snapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public List<ExitPointDescriptor> getExitPoints() {
        return segments;
    }

    /**
     * Reports whether error info exists, not whether a state exists. It needs transactionState to
     * have been set or created by addError first.
     */
    public boolean hasTransactionState() {

        return transactionState.hasErrorInfo();
    }

    /**
     * Null when there is no error info; otherwise the name taken from that error info.
     */
    public String getTransactionStateName() {

        return transactionState.hasErrorInfo() ? transactionState.getErrorInfo().getName() : null;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public boolean isMonitored() {
        return monitored;
    }

    /**
     * Reads the error info directly, so the state and its error info must already exist;
     * acceptError checks both before calling it.
     */
    public boolean containsErrorRecord(ErrorRecord er) {

        return getTransactionState().getErrorInfo().contains(er);
    }

    /**
     * Returns null, not an empty collection, when no error info has been recorded.
     */
    public Collection<ErrorRecord> getErrors() {
        return getTransactionState().hasErrorInfo() ? getTransactionState().getErrorInfo().getErrorRecords() : null;
    }

    public String getTransactionName() {

        return transactionName;
    }

    public void setTransactionName(String transactionName) {

        this.transactionName = transactionName;
    }

    public boolean isActive() {

        return running;
    }

    /**
     * Every change re-evaluates the debug marker, so deactivating also turns the marker off if it
     * was on.
     */
    public void setActive(boolean running) {
        this.running = running;
        updateDebugMarker();
    }

    public boolean isPaused() {

        return paused;
    }

    public void setPaused(boolean paused) {

        this.paused = paused;
    }

    public String getRequestName() {

        return requestName;
    }

    public void setRequestName(String requestName) {

        this.requestName = requestName;
    }

    public String getErrorText() {

    	return this.errorText;
    }
    
    public boolean hasErrorText() {
        return errorText != null;
    }
    
    public void setErrorText(String errorText) {

        this.errorText = errorText;
    }

    public ThresholdResult getStateSnapshot() {

        return stateSnapshot;
    }

    public void setStateSnapshot(ThresholdResult stateSnapshot) {

        this.stateSnapshot = stateSnapshot;
    }

    public TransactionNamingData getNamingData() {
        return errorDetails;
    }

    /**
     * The debug message includes toString, which can create the socket activity as a side effect
     * once a snapshot exists.
     */
    public void setNamingData(TransactionNamingData ed) {
        errorDetails = ed;
        if (LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[11] + this.toString() + STRINGS[13] + (ed != null ? ed.toString() : STRINGS[12]));
        }
    }

    /**
     * The key is resolved lazily and cached, in one of two ways chosen by the service-wide primary
     * mode. In primary mode the name registry builds an exit-call context on first use and its
     * name is returned. Otherwise the registry registers this transaction once and the name is
     * kept in transactionName, so getTransactionName returns it from then on.
     */
    public String getTransactionKey() {
        if (TransactionMonitorService3.primaryModeEnabled) {
            if (transactionLink == null) {
                transactionLink = TransactionMonitorService3.getTransactionMonitor().getNameRegistry().snapshot(this);
            }

            return transactionLink.getName();
        }
        else {
            if (transactionName == null)
            {
                transactionName = TransactionMonitorService3.getTransactionMonitor().getNameRegistry().registerTransaction(this);
            }
            return transactionName;
        }
    }

    /**
     * Renaming follows the same mode split. In primary mode the registry restores the current
     * link, which is still null if getTransactionKey was never called. Otherwise an existing name
     * is rebound to the new one before being replaced, and a first name is just stored.
     */
    public void setTransactionKey(String transactionName) {
        if (TransactionMonitorService3.primaryModeEnabled) {
            TransactionMonitorService3.getTransactionMonitor().getNameRegistry().restore(transactionLink, transactionName, this);
        }
        else {
            if (this.transactionName != null)
            {
                TransactionMonitorService3.getTransactionMonitor().getNameRegistry().rebind(this.transactionName, transactionName, this);
            }
            this.transactionName = transactionName;
        }
    }

    /**
     * False for a null or empty list; otherwise it asks the last descriptor. For example, with
     * three segments it reads index 2's needsCorrelationId.
     */
    public boolean isLastSegmentOpen() {
        boolean status = false;
        if (segments != null) {
            int size = segments.size();
            status = segments.size() == 0 ? false : segments.get(size - 1).needsCorrelationId();
        }
        return status;
    }

    public RequestUserExperience getUserExperience() {
        return this.requestUserExperience;
    }

    public void setUserExperience(RequestUserExperience requestUserExperience) {
        this.requestUserExperience = requestUserExperience;
    }

    public boolean hasCorrelationHeader() {

        return this.correlationHeader != null;
    }

    public void setCorrelationHeader(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public String getCorrelationHeader() {
        return this.correlationHeader;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public String getOwnerName() {

        return label;
    }

    /**
     * String.valueOf turns a null argument into the text "null", so the owner name is never null
     * once set.
     */
    public void setOwnerName(String ownerName) {
        this.label = String.valueOf(ownerName);
    }

    public long getStartTime() {

        return this.startTime;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isRemote() {
        return this.remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public TransactionContext2 getSnapshotInfo() {
        return this.snapshotInfo;
    }

    public void setSnapshotInfo(TransactionContext2 snapshotInfo) {
        this.snapshotInfo = snapshotInfo;
    }

    public boolean isExceptionOccurred() {
        return this.exceptionOccurred;
    }

    public void setExceptionOccurred(boolean exceptionOccurred) {
        this.exceptionOccurred = exceptionOccurred;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public ExitCallFrame getUiInfo() {
        return exitCallFrame;
    }

    public String getReferrer() {
        return this.referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public TransactionContext2 getBaseSnapshot() {
        return this.baseSnapshot;
    }

    public void setBaseSnapshot(TransactionContext2 baseSnapshot) {
        this.baseSnapshot = baseSnapshot;
    }

    public boolean isAsync() {
        return this.async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Adds a signed delta, so callers decrement by passing a negative value.
     */
    public void addPendingCount(int val) {
        pendingCount += val;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    /**
     * Recomputes the marker. Clearing the flag turns an active marker off even while the
     * transaction is still running.
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        updateDebugMarker();
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isMarkerActive() {
        return markerActive;
    }

    /**
     * The marker is active exactly while both inProgress and running hold. markerActive makes
     * repeated calls idempotent, so each activation is matched by at most one deactivation. The
     * log lines read the business transaction's id, so they need info to be non-null whenever the
     * marker flips.
     */
    private void updateDebugMarker() {
        if (inProgress && running) {
            if (!markerActive) {
                DebugMarker.activate();
                markerActive = true;
                LOG.debug(STRINGS[15] + Long.toString(info.getId()) + STRINGS[16] + Thread.currentThread().toString());
            }
        }
        else {
            if (markerActive) {
                LOG.debug(STRINGS[14] + Long.toString(info.getId()) + STRINGS[16] + Thread.currentThread().toString());
                DebugMarker.deactivate();
                markerActive = false;
            }
        }
    }
    
    
    /**
     * Only the same concrete class with the same sequence id counts as equal, which matches
     * hashCode returning that id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass())
            return false;
        
        ChildTransaction other = (ChildTransaction) obj;
        return this.id == other.id;
    }

    public ExitCallContext2 getTransactionLink() {
        return transactionLink;
    }

    public void setTransactionLink(ExitCallContext2 transactionLink) {
        this.transactionLink = transactionLink;
    }    

    public long getPendingTime() {
        return pendingTime;
    }

    public void setPendingTime(long pendingTime) {
        this.pendingTime = pendingTime;
    }

    /**
     * Without a collector the default collector's head and tail are used, so these two methods
     * never depend on one being set.
     */
    public String getCallStackHead() {
        return callStack != null ? callStack.getHead() : CallStackCollector.DEFAULT.getHead();
    }

    public String getCallStackTail() {
        return callStack != null ? callStack.getTail() : CallStackCollector.DEFAULT.getTail();
    }

    public void setCallStack(CallStackCollector callStack) {
        this.callStack = callStack;
    }

    /**
     * Looks for a property in the caller trace entry of the current thread context.
     * Boolean.parseBoolean yields true only for a case-insensitive match of "true"; any other
     * value or a missing property gives false.
     */
    public boolean isCallStackRequested() {
        TransactionContext4 asyncContext = parentContext.getThreadContext().getCallerTraceEntry();
        if (asyncContext != null && asyncContext.getProperties() != null) {
            String asyncCallStackRequested = asyncContext.getProperties().getProperty(STRINGS[23]);
            return asyncCallStackRequested != null ? Boolean.parseBoolean(asyncCallStackRequested) : false;
        }
        return false;
    }

    /**
     * Returns the sequence id, consistent with equals.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Get the secondary BT information.
     */
    public BusinessTransaction2 getSecondaryInfo() {
        return secondaryInfo;
    }

    public void setSecondaryInfo(BusinessTransaction2 secondaryInfo) {
        this.secondaryInfo = secondaryInfo;
    }
    
    public void setEumData(EumDatabase eumSession) {
        this.eumSession = eumSession;
    }
    
    public EumDatabase getEumData() {
        return this.eumSession;
    }
    
    /**
     * When AgentFlags.state is non-zero, the display name is left out and the fragment at index 10
     * is appended in both socket branches. getSocketActivity is synchronized and may create the
     * socket activity here if a snapshot exists.
     */
    @Override
    public String toString() {
        final int flowState = AgentFlags.state;
        StringBuilder sb = new StringBuilder();
        String infoText;
        if (info != null) {
            infoText = STRINGS[4] + info.getDisplayName();
            if (flowState != 0) {
                infoText = "";
            }
        } else {
            infoText = "";
        }
        sb.append(STRINGS[6]).append(STRINGS[7] + info).append(infoText);
        if (this.transactionName != null) {
            sb.append(STRINGS[3] + transactionName);
        }
        if (getSocketActivity() != null) {
            sb.append(STRINGS[9] + getSocketActivity());
            if (flowState != 0) {
                sb.append(STRINGS[10]);
            }
        }
        else
            sb.append(STRINGS[10]);
        if (this.sampled) {
            sb.append(STRINGS[2] + this.sampled);
        }
        if (this.tracked) {
            sb.append(STRINGS[5] + tracked);
        }
        if (this.completed) {
            sb.append(STRINGS[1] + completed);
        }
        if (this.referrer != null) {
            sb.append(STRINGS[8] + referrer);
        }
        // The identity hash tells apart instances whose other fields print alike.
        sb.append(STRINGS[0] + System.identityHashCode(this));
        sb.append(']');
        return sb.toString();
    }
    
    public boolean isRecorded() {
        return this.recorded;
    }
    
    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }
    
    public boolean hasSnapshot() {
        return this.snapshotted;
    }
    
    public void setSnapshotted(boolean snapshotted) {
        this.snapshotted = snapshotted;
    }

    public void setCallStackKey(String callStackKey) {
        this.callStackKey = callStackKey;
    }

    public void setCollectCpu(boolean collectCpu) {
        this.collectCpu = collectCpu;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ServiceEndPoints getTimer() {
        return this.timer;
    }

    /**
     * The timer is created on first use, so getTimer returns null until time has been added.
     */
    public void addTimerTime(long time) {
        if (null == timer) {
            this.timer = new ServiceEndPoints();
        }
        this.timer.addTime(time);
    }

    /**
     * Counts a read only when socket monitoring is enabled. For example, 100 bytes read before any
     * snapshot go to the secondary totals; the same read after a snapshot is also itemised on the
     * socket activity and goes to the primary totals. getSocketBytesRead returns 200 after both.
     */
    public void socketBytesRead(long bytes, long totaltime) {
        if (TransactionMonitorService3.isSocketMonitoringEnabled()) {
            SocketActivity sc = getSocketActivity();
            if (sc != null) {
                sc.recordRead(bytes, totaltime);
                readBytesPrimary += bytes;
                readTotalPrimary += totaltime;
                ++readCountPrimary;
            } else {
                readBytesSecondary += bytes;
                readTotalSecondary += totaltime;
                ++readCountSecondary;
            }
        }
    }

    /**
     * Mirrors socketBytesRead for writes, with the same primary and secondary split.
     */
    public void socketBytesWritten(long bytes, long totaltime) {
        if (TransactionMonitorService3.isSocketMonitoringEnabled()) {
            
            SocketActivity sc = getSocketActivity();
            if (sc != null) {
                sc.recordWrite(bytes, totaltime);
                writeBytesPrimary += bytes;
                writeTotalPrimary += totaltime;
                ++writeCountPrimary;
            } else {
                writeBytesSecondary += bytes;
                writeTotalSecondary += totaltime;
                ++writeCountSecondary;
            }
        }
    }

    public int getSocketReadCount() {
        return readCountPrimary + readCountSecondary;
    }

    public long getSocketBytesRead() {
        return readBytesPrimary + readBytesSecondary;
    }

    public long getSocketReadTime() {
        return readTotalPrimary + readTotalSecondary;
    }
    
    public int getSocketWriteCount() {
        return writeCountPrimary + writeCountSecondary;
    }
    
    public long getSocketBytesWritten() {
        return writeBytesPrimary + writeBytesSecondary;
    }
    
    public long getSocketWriteTime() {
        return writeTotalPrimary + writeTotalSecondary;
    }
    
    /**
     * Returns the depth after incrementing, so the first open read reports 1.
     */
    public int startOfSocketRead() {
        return ++activeReads;
    }

    public int endOfSocketRead() {
      return --activeReads;
    }

    public int startOfSocketWrite() {
        return ++activeWrites;
    }

    public int endOfSocketWrite() {
        return --activeWrites;
    }

    /**
     * True as soon as any read or write has been counted in either set.
     */
    public boolean hasSocketActivity() {
        return (readCountPrimary + readCountSecondary) + (writeCountPrimary + writeCountSecondary) > 0;
    }
    
    /**
     * Records a metric occurrence for the given exit point. An existing handle whose single-count mode
     * differs from the requested one is flushed and replaced.
     */
    public void recordMetric(boolean singleCount, boolean eligible, ExitPointMetricSet exitPoint, long timeNS) {
        MethodEntryHandle h = metricStates.get(exitPoint);
        if ((null != h) && (h.isSingleCount() != singleCount)) {
            h.flush();
            h = null;
        }
        if (null == h) {
            h = new MethodEntryHandle(exitPoint, singleCount);
            metricStates.put(exitPoint, h);
        }
        h.record(timeNS, eligible);
    }
    
    /**
     * The eligible argument is not used. The handle records the time with success equal to the
     * inverse of error.
     */
    public void recordExitCall(boolean eligible, ExitCallMetric handle, long timeNS, boolean error) {
        handle.record(timeNS, !error);
    }
    
    /**
     * Returns the one metric kept per time id, creating it on first request. These metrics are
     * flushed together with the method handles by flushMetrics.
     */
    public ExitCallMetric getExitCallMetric(long timeId, boolean singleCount) {
        if (timedEntries == null) {
            timedEntries = new HashMap<>();
        }
        
        ExitCallMetric m = timedEntries.get(timeId);
        if (m == null) {
            m = new ExitCallMetric();
            timedEntries.put(timeId, m);
        }
        return m;
    }

    /**
     * Always true for this class.
     */
    public boolean isInstrumented() {
        return true;
    }

    private CallStackCollector callStack;

    /**
     * The entry at index 21 is used as a format pattern that takes the running and paused flags.
     * The snapshot and construction stack are appended only when present.
     */
    public String getDebugString() {
        StringBuilder sb = new StringBuilder(this.toString());
        sb.append(String.format(STRINGS[21], Boolean.toString(this.running), Boolean.toString(this.paused)));
        
        if (snapshot != null) {
            sb.append(STRINGS[22]).append(snapshot.toString());
        }
        
        if (stackTrace != null) {
            String stString = ThreadUtils.formatStackTrace(this.stackTrace);
            sb.append(STRINGS[20]).append(stString);
        }

        return sb.toString();
    }

    /**
     * Its value comes from the static block above.
     */
    private static IdSequence idGenerator;
    
    /**
     * Flushes both kinds of handle without removing them from their maps.
     */
    public void flushMetrics() {
        flushCollection(metricStates.values());
        if (timedEntries != null) {
            flushCollection(timedEntries.values());
        }
    }
    
    /**
     * When AgentFlags.state is non-zero, the loop stops after flushing the first handle.
     */
    private void flushCollection(Collection<? extends MethodEntryHandle> data) {
        int flowState = AgentFlags.state;
        for (MethodEntryHandle handle : data) {
            handle.flush();
            
            if (flowState != 0) break;
        }
    }

    public boolean isUsesIdentity() {
        return usesIdentity;
    }

    public void setUsesIdentity(boolean usesIdentity) {
        this.usesIdentity = usesIdentity;
    }

    public String getOriginPath() {
        return originPath;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }

    public String getOriginHost() {
        return originHost;
    }

    public void setOriginHost(String originHost) {
        this.originHost = originHost;
    }
    
    /**
     * Records are kept by the inherited exit-call frame, not in this class.
     */
    @Override
    public void addRecords(List<Record> records) {
        exitCallFrame.addRecords(records);
    }

    @Override
    public List<Record> getRecords() {
        return exitCallFrame.getRecords();
    }

    public boolean isPendingFlush() {
        return pendingFlush;
    }

    public void setPendingFlush(boolean pendingFlush) {
        this.pendingFlush = pendingFlush;
    }
    
    /**
     * Check if the associated BT is ignored. When the flag is not set on a sampled transaction,
     * the last segment is checked instead.
     */
    public boolean isIgnored() {
        boolean status = ignoredFlag;
        if (!status && sampled && segments.size() >= 1) {
            ExitPointDescriptor descriptor = segments.get(segments.size() - 1);
            if (descriptor != null && descriptor.getExitPointType() != null) {
                status = !TransactionTypes.isSupported(ConfigKeys.keyFor(descriptor.getExitPointType(), descriptor.getExitPointType()));
            }
        }
        
        return status;
    }

    /**
     * True only when a transaction link exists and its exit-call properties are present and
     * chained.
     */
    public boolean hasNodeChain() {
        boolean status = false;
        if (transactionLink != null) {
            ExitCallProperties properties = transactionLink.getExitCallProperties();
            status = properties != null && properties.isChained();
        }
        
        return status;
    }

    
    public void setIgnored(boolean ignoredFlag) {
        this.ignoredFlag = ignoredFlag;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Reads whatever counter is current, which may be a replacement set through setSequence.
     */
    public int getSequenceValue() {
        return sequence.get();
    }
    
    
    public void setSequence(SimpleCounter sequence) {
        this.sequence = sequence;
    }
    public SimpleCounter getSequenceInfo() {
        return sequence;
    }

    // ---- the rest of the transaction-context role (TransactionContext5)

    private String guid;
    private boolean closed;
    private TransactionContext2 entryPoint;
    private String entryPointName;
    private boolean entryFlag;
    private TransactionContext4 savedContext;
    /**
     * The registry and evaluator are owned by this transaction and are never replaced.
     */
    private final EntryCallRegistry callRegistry = new EntryCallRegistry();
    private final TransactionEvaluator evaluator = new TransactionEvaluator();
    /**
     * Both helpers receive this during field initialization, before the constructor body has
     * assigned info, parentContext and startTime.
     */
    private final RequestState requestState = new RequestState(this);
    private final DeferredExitCallQueue deferredQueue = new DeferredExitCallQueue(this);
    private TransactionSummary summary;
    private boolean asyncEntryPoint;
    private boolean asyncChild;
    private ExitCallContext2 snippet;
    private TrackedTransaction trackedTransaction;
    /**
     * Starts true. Callers mark asynchronous work through setSynchronous.
     */
    private boolean synchronous = true;
    private ExitCallContext2 exitCallContext;
    private ExitCallEntry exitCallEntry;
    /**
     * Guarded by this object's lock through the synchronized add and get methods.
     */
    private final List<TransactionRecord> exitCallInfos = CollectionUtils2.newList();
    private int exitCallCount;
    private boolean exitCallLimitWarned;
    private String exitDetail;
    private String interceptionLevel;
    private String timeFrameId;
    private boolean inNamingCall;
    private boolean inInitialContext;
    private boolean correlated;
    private OutgoingCorrelationContext outgoingContext;
    private Map[] correlationMaps;
    private String endToEndId;
    private String responseId;
    private boolean rootTn;
    private String dnCookieId;
    /**
     * A ConcurrentHashMap, so it can be shared across threads but rejects null keys and values.
     */
    private final Map<String, Object> properties = new java.util.concurrent.ConcurrentHashMap<String, Object>();

    public Map<String, Object> getProperties() {
        return properties;
    }
    private boolean useRca;
    private List<ContextProvider> contexts;
    private TransactionData transactionData;
    private SnapshotPolicy snapshotPolicy;
    private String snapshotReason;
    private boolean snapshotTriggered;
    private boolean captureRequested;
    private String snapshotTime;
    private boolean collectAll;
    private boolean sticky;
    private boolean diagnosticSession;
    private CallStackSnapshot rootNode;
    private boolean slow;
    private String stallMessage;
    private boolean flagged;
    private boolean errorHandled;
    private long endTime;
    private Map<String, String> callAttributes;
    private SocketActivity socketActivity;
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Null unless this transaction continues from an exit call whose source transaction is known.
     */
    public BusinessTransaction2 getParentBusinessTransaction() {
        TransactionContext5 parent = snippet != null ? snippet.getTransaction() : null;
        return parent != null ? parent.getBusinessTransaction() : null;
    }

    /**
     * The first call fixes a random UUID. Synchronization ensures racing callers all see the same
     * value afterwards.
     */
    public synchronized String getGuid() {
        if (guid == null) {
            guid = UUID.randomUUID().toString();
        }
        return guid;
    }

    /**
     * The guid of the transaction this one continues from, or null when there is none. Asking for
     * it creates that transaction's guid if it had none.
     */
    public String getParentId() {
        TransactionContext5 parent = snippet != null ? snippet.getTransaction() : null;
        return parent != null ? parent.getGuid() : null;
    }

    public String getDescription() {
        return toString();
    }

    /**
     * True once a transaction link exists, which in primary mode is created by getTransactionKey.
     */
    public boolean isGuidBased() {
        return transactionLink != null;
    }

    /**
     * Equivalent to setActive(true), so the debug marker is re-evaluated.
     */
    public void markStarted() {
        setActive(true);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /** Releases what the transaction holds once it has been reported. */
    public void cleanup() {
        // Metrics are flushed before the frame is cleared. The end time is stamped before
        // deactivation, so getRunTime stops growing from this point.
        flushMetrics();
        exitCallFrame.clear();
        deferredQueue.flush();
        if (trackedTransaction != null) {
            trackedTransaction.release();
        }
        endTime = Clock.now();
        setActive(false);
    }

    public void setEntryPoint(TransactionContext2 entryPoint) {
        this.entryPoint = entryPoint;
    }

    public TransactionContext2 getEntryPoint() {
        return entryPoint;
    }

    /**
     * The name is kept separately from the entry-point object. Setting either one, or the entry
     * flag, makes isEntryPoint true.
     */
    public void setEntryPoint(String entryPoint) {
        this.entryPointName = entryPoint;
    }

    public boolean isEntryPoint() {
        return entryFlag || entryPoint != null || entryPointName != null;
    }

    public void setEntryFlag(boolean entryFlag) {
        this.entryFlag = entryFlag;
    }

    public TransactionContext4 getSavedContext() {
        return savedContext;
    }

    public EntryCallRegistry getCallRegistry() {
        return callRegistry;
    }

    public TransactionEvaluator getEvaluator() {
        return evaluator;
    }

    public RequestState getRequestState() {
        return requestState;
    }

    public void setSummary(TransactionSummary summary) {
        this.summary = summary;
    }

    public TransactionSummary getSummary() {
        return summary;
    }

    public boolean isAsyncEntryPoint() {
        return asyncEntryPoint;
    }

    public void setAsyncEntryPoint(boolean asyncEntryPoint) {
        this.asyncEntryPoint = asyncEntryPoint;
    }

    public boolean isAsyncChild() {
        return asyncChild;
    }

    public void setAsyncChild(boolean asyncChild) {
        this.asyncChild = asyncChild;
    }

    /**
     * True once getNextExitCallIndex has been called at least once.
     */
    public boolean hasAsyncExits() {
        return exitCallCount > 0;
    }

    public boolean isBackground() {
        return info != null && info.isBackground();
    }

    /**
     * A transaction is a continuation exactly when it has a snippet.
     */
    public boolean isContinuation() {
        return snippet != null;
    }

    public ExitCallContext2 getSnippet() {
        return snippet;
    }

    public void setSnippet(ExitCallContext2 snippet) {
        this.snippet = snippet;
    }

    /**
     * Created once on demand. cleanup releases it only if it was ever created.
     */
    public synchronized TrackedTransaction getTrackedTransaction() {
        if (trackedTransaction == null) {
            trackedTransaction = new TrackedTransaction(this);
        }
        return trackedTransaction;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public ExitCallContext2 getExitCallContext() {
        return exitCallContext;
    }

    public ExitCallEntry getExitCallEntry() {
        return exitCallEntry;
    }

    public void setExitCallEntry(ExitCallEntry exitCallEntry) {
        this.exitCallEntry = exitCallEntry;
    }

    /**
     * This object itself serves as the exit-call frame.
     */
    public ExitCallFrame getExitCallFrame() {
        return this;
    }


    public TransactionRecord getStartingExitRecord() {
        return snippet != null ? snippet.getRecord() : null;
    }

    /**
     * Null records are ignored.
     */
    public synchronized void addExitCallInfo(TransactionRecord record) {
        if (record != null) {
            exitCallInfos.add(record);
        }
    }

    /**
     * Holds the lock while CollectionUtils2 builds the returned list from the stored records.
     */
    public synchronized List<TransactionRecord> getExitCallInfos() {
        return CollectionUtils2.toList(exitCallInfos);
    }

    /** Opens the outgoing exit-call context that the next exit call's correlation is built from. */
    public void prepareExitCall() {
        // The new context shares this transaction's sequence counter, and its guid is built from
        // the current exit-call count without incrementing it. Callers number the call through
        // getNextExitCallIndex.
        exitCallContext = new ExitCallContext2(this, getExitCallGuid(), false, sequence);
    }

    public synchronized int getExitCallCount() {
        return exitCallCount;
    }

    /**
     * Pre-increments, so the first exit call gets index 1.
     */
    public synchronized int getNextExitCallIndex() {
        return ++exitCallCount;
    }

    public String getExitCallGuid() {
        // The guid followed directly by the decimal call count. For example, with a count of 3 the
        // guid gets "3" appended. Calling this creates the guid if it does not exist yet.
        return getGuid() + exitCallCount;
    }

    /**
     * Built from the inherited current record. It is null when there is no record or the record
     * has no exit-call info.
     */
    public ExitCallIdentity getExitCallIdentity() {
        TransactionRecord record = getRecord();
        return record != null && record.getExitCallInfo() != null ? new ExitCallIdentity(record.getExitCallInfo()) : null;
    }

    public TransactionExitPointType getExitCallType() {
        TransactionRecord record = getRecord();
        return record != null ? record.getExitPointType() : null;
    }

    public String getExitKey() {
        TransactionRecord record = getRecord();
        return record != null ? record.getResolvedName() : null;
    }

    public boolean isExitCallLimitWarned() {
        return exitCallLimitWarned;
    }

    public void setExitCallLimitWarned(boolean exitCallLimitWarned) {
        this.exitCallLimitWarned = exitCallLimitWarned;
    }

    public DeferredExitCallQueue getDeferredQueue() {
        return deferredQueue;
    }

    public String getSequenceId() {
        // The decimal form of the integer id, so it is unique per instance within the sequence's
        // range.
        return String.valueOf(id);
    }

    /** The hops that led to this transaction, and this tier's own under the transaction's name. */
    public List<ExitPointDescriptor> getCallChain() {
        // A fresh list is built on each call, so changing it never touches the snippet's chain.
        // For example, a two-hop upstream chain plus a set name gives three entries; without a
        // name only the two copies are returned.
        List<ExitPointDescriptor> chain = snippet != null ? new ArrayList<ExitPointDescriptor>(snippet.getCallChain()) : new ArrayList<ExitPointDescriptor>();
        String name = getTransactionName();
        if (name != null) {
            chain.add(new ExitPointDescriptor(TransactionMonitorService3.getComponentIdString(), name));
        }
        return chain;
    }

    private volatile String callKey;

    public int getCallDepth() {
        // Counts only upstream hops, excluding this tier, and is 0 for a transaction that is not a
        // continuation.
        return snippet != null ? snippet.getCallChain().size() : 0;
    }

    /** The key of the upstream call this transaction continues; outgoing call keys extend it (null: none). */
    public String getCallKeyPrefix() {
        return callKey;
    }

    public void setCallKey(String callKey) {
        this.callKey = callKey;
    }

    public List getCluster() {
        return getExitPoints();
    }

    public String getMetricContext() {
        // Prefers the business transaction's name and falls back to the transaction name.
        return info != null ? info.getName() : transactionName;
    }

    public Object getScopedIntercept() {
        return entryPoint;
    }

    public boolean isImplicitMatch() {
        // True only when neither an entry-point object nor an entry-point name has been set.
        return entryPoint == null && entryPointName == null;
    }

    public boolean isHotspotTracked() {
        // True exactly when the constructor captured a stack, that is, when hotspot snapshots were
        // active at the time.
        return stackTrace != null;
    }

    public void setExitDetail(String exitDetail) {
        this.exitDetail = exitDetail;
    }

    public String getExitDetail() {
        return exitDetail;
    }

    public void setInterceptionLevel(String interceptionLevel) {
        this.interceptionLevel = interceptionLevel;
    }

    public void setTimeFrameId(String timeFrameId) {
        this.timeFrameId = timeFrameId;
    }

    /** A transaction continued from an exit call starts when the exit call did. */
    /** Socket activity is itemised only for a transaction that takes a snapshot. */
    public synchronized SocketActivity getSocketActivity() {
        // Created lazily once hasSnapshot is true, and kept from then on. Until then it returns
        // null, and the socket counters go to the secondary totals.
        if (socketActivity == null && hasSnapshot()) {
            socketActivity = new SocketActivity();
        }
        return socketActivity;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCallAttributes(Map<String, String> callAttributes) {
        this.callAttributes = callAttributes;
    }

    public Map<String, String> getCallAttributes() {
        return callAttributes;
    }

    public void setInNamingCall(boolean inNamingCall) {
        this.inNamingCall = inNamingCall;
    }

    public boolean isInNamingCall() {
        return inNamingCall;
    }

    public void setInInitialContext(boolean inInitialContext) {
        this.inInitialContext = inInitialContext;
    }

    public boolean isInInitialContext() {
        return inInitialContext;
    }

    public boolean isCorrelated() {
        // Either an explicit flag or an incoming correlation header makes the transaction
        // correlated.
        return correlated || correlationHeader != null;
    }

    public void setCorrelated(boolean correlated) {
        this.correlated = correlated;
    }

    public boolean getCorrelationSettings() {
        // True only for a business transaction that reports itself registered.
        return info != null && info.isRegistered();
    }

    /**
     * Built once on demand under the lock and reused for every outgoing call.
     */
    public synchronized OutgoingCorrelationContext getOutgoingContext() {
        if (outgoingContext == null) {
            outgoingContext = new OutgoingCorrelationContext(this);
        }
        return outgoingContext;
    }

    public Map[] getCorrelationMaps() {
        return correlationMaps;
    }

    public void setCorrelationMaps(Map[] correlationMaps) {
        this.correlationMaps = correlationMaps;
    }

    public boolean hasCorrelationMaps() {
        // Requires a non-null array with at least one element.
        return correlationMaps != null && correlationMaps.length > 0;
    }

    public String getEndToEndId() {
        return endToEndId;
    }

    public void setEndToEndId(String endToEndId) {
        this.endToEndId = endToEndId;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public boolean isResponseIdSuppressed() {
        // Response ids are suppressed exactly when the transaction is not monitored.
        return !isMonitored();
    }

    public void setRootTn(boolean rootTn) {
        this.rootTn = rootTn;
    }

    public boolean isRootTn() {
        return rootTn;
    }

    public void setDnCookieId(String dnCookieId) {
        this.dnCookieId = dnCookieId;
    }

    public void setUseRca(boolean useRca) {
        this.useRca = useRca;
    }

    public boolean includesExitPointHistory() {
        // Needs a non-null segment list.
        return !segments.isEmpty();
    }

    public boolean isDetailEnabled() {
        return diagnosticSession;
    }

    /** The service the transaction was entered through: its entry point's data when a service entry made it. */
    public ServiceInfo getServiceInfo() {
        // Null unless the entry point object is itself a ServiceInfo.
        TransactionContext2 entry = entryPoint;
        return entry instanceof ServiceInfo ? (ServiceInfo) entry : null;
    }

    public List<ContextProvider> getContexts() {
        return contexts;
    }

    public void setContexts(List<ContextProvider> contexts) {
        this.contexts = contexts;
    }

    /**
     * Created once under the lock. setTransactionData is also synchronized, so a value set from
     * upstream is the one later readers get.
     */
    public synchronized TransactionData getTransactionData() {
        if (transactionData == null) {
            transactionData = new TransactionData(this);
        }
        return transactionData;
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public boolean isForcedSnapshot() {
        // Either an explicit capture request or a triggered snapshot forces one.
        return captureRequested || snapshotTriggered;
    }

    /**
     * Snapshots are suppressed exactly when the transaction is disabled.
     */
    public boolean isSnapshotSuppressed() {
        return disabled;
    }

    public String getSnapshotId() {
        // The guid doubles as the snapshot id, so it exists only while a snapshot is set. Asking
        // for it creates the guid if needed.
        return snapshot != null ? getGuid() : null;
    }

    public void setSnapshotReason(String snapshotReason) {
        this.snapshotReason = snapshotReason;
    }

    public String getSnapshotReason() {
        return snapshotReason;
    }

    public void setSnapshotTriggered(boolean snapshotTriggered) {
        this.snapshotTriggered = snapshotTriggered;
    }

    public void setConditionalSnapshot(boolean conditional) {
        // Fills the policy only when none is set, and false never clears it. For example, after
        // setSlow(true) a later conditional call keeps the slow-session policy.
        if (conditional && snapshotPolicy == null) {
            snapshotPolicy = SnapshotPolicy.CONTINUING;
        }
    }

    public void setErrorSnapshot(boolean errorSnapshot) {
        // Unlike the other policy setters, this one overwrites any existing policy. For example,
        // setSlow(true) followed by this gives the error diagnostic policy, and so does the
        // reverse order.
        if (errorSnapshot) {
            snapshotPolicy = SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION;
        }
    }

    public void setCollectAll(boolean collectAll) {
        this.collectAll = collectAll;
    }

    public boolean isCollectAll() {
        return collectAll;
    }

    public void setSnapshotTime(String snapshotTime) {
        this.snapshotTime = snapshotTime;
    }

    public void setCaptureRequested(boolean captureRequested) {
        this.captureRequested = captureRequested;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isDiagnosticSession() {
        return diagnosticSession;
    }

    public void setDiagnosticSession(boolean diagnosticSession) {
        // The policy is filled only if none was chosen before. Clearing the flag later leaves the
        // policy in place.
        this.diagnosticSession = diagnosticSession;
        if (diagnosticSession && snapshotPolicy == null) {
            snapshotPolicy = SnapshotPolicy.DIAGNOSTIC_SESSION;
        }
    }

    public boolean hasCallStack() {
        return callStack != null;
    }

    public CallStackCollector getCallStackCollector() {
        return callStack;
    }

    public List getCallStack() {
        // The stack frames captured at construction, or an empty list when none were captured.
        return stackTrace != null ? Arrays.asList(stackTrace) : Collections.emptyList();
    }

    public CallStackSnapshot getRootNode() {
        return rootNode;
    }

    public void setRootNode(CallStackSnapshot rootNode) {
        this.rootNode = rootNode;
    }

    public String getRequestSource() {
        return info != null && info.getEntryPointType() != null ? info.getEntryPointType().name() : null;
    }

    public long getRunTime() {
        // Until cleanup stamps an end time, the clock is read on each call. For example, a start
        // of 1000 with a current clock of 1500 gives 500; after cleanup the value stays fixed.
        return (endTime > 0 ? endTime : Clock.now()) - startTime;
    }

    public long getTimestamp() {
        return startTime;
    }

    public long getThreshold() {
        // 0 without a business transaction; otherwise the slow threshold the evaluator holds for
        // it.
        return info != null ? TransactionMonitorService3.getTransactionMonitor().getThresholdEvaluator().getThresholds(info).getSlowThreshold() : 0L;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
        // Only a first policy is set here, so an earlier diagnostic or conditional policy stays in
        // place.
        if (slow && snapshotPolicy == null) {
            snapshotPolicy = SnapshotPolicy.INFLIGHT_SLOW_SESSION;
        }
    }

    public boolean isSlow() {
        return slow;
    }

    public String getStallMessage() {
        return stallMessage;
    }

    public void setStallMessage(String stallMessage) {
        this.stallMessage = stallMessage;
    }

    /**
     * Nulls are ignored and the state is created on first use. No duplicate check happens here;
     * acceptError adds that check.
     */
    public void addError(ErrorRecord error) {
        if (error == null) {
            return;
        }
        if (transactionState == null) {
            transactionState = new TransactionState();
        }
        transactionState.getErrorInfo().add(error);
        exceptionOccurred = true;
    }

    public boolean acceptError(ErrorRecord error) {
        // A record already present in the error info is refused and false is returned. True means
        // the record was added.
        if (error == null || (transactionState != null && transactionState.hasErrorInfo() && containsErrorRecord(error))) {
            return false;
        }
        addError(error);
        return true;
    }

    public boolean hasErrors() {
        return transactionState != null && transactionState.hasErrorInfo();
    }

    public boolean isErrorHandled() {
        return errorHandled;
    }

    public void setErrorHandled(boolean errorHandled) {
        this.errorHandled = errorHandled;
    }

    public boolean isFlagged() {
        // A recorded error flags the transaction even if the explicit flag was never set.
        return flagged || hasErrors();
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagSuppressed() {
        return ignoredFlag;
    }

    public boolean isSuppressed() {
        // Mirrors isResponseIdSuppressed: both follow the monitored flag.
        return !monitored;
    }

    public void recordMethodEnd(Object returnValue, String className, String methodName, Object[] params, Throwable thrown,
                                Object invokedObject, int state) {
        // A thrown exception marks the transaction and adds an error built from the throwable and
        // the method name, subject to the duplicate check in acceptError.
        if (thrown != null) {
            setExceptionOccurred(true);
            acceptError(ErrorRecorder.createErrorInfo(thrown, methodName));
        }
        // The class and method names are joined with no separator, so "Foo" and "bar" give
        // "Foobar".
        setExitDetail(className + methodName);
    }

    /**
     * Filled once when the class loads. Entries are addressed by fixed index from the logging,
     * toString, getDebugString and the call-stack property lookup, so their order must not change.
     */
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    // Decodes an obfuscated string constant with a repeating five-character key.
    private static String decode(char[] chars) {
        // XORs each character in place with one of five key characters chosen by index modulo 5,
        // so positions 0, 5 and 10 share a key. The result is interned, so equal texts share one
        // String instance.
        for (int index = 0, length = chars.length; index < length; index++) {
            char value = chars[index];
            switch (index % 5) {
                case 0:
                    value ^= '=';
                    break;
                case 1:
                    value ^= '\017';
                    break;
                case 2:
                    value ^= '?';
                    break;
                case 3:
                    value ^= 'e';
                    break;
                default:
                    value ^= 'x';
                    break;
            }
            chars[index] = value;
        }
        return new String(chars).intern();
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character text gets an extra XOR with 'x' before decode runs; longer texts
        // pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'x');
        }
        return chars;
    }
    

    /**
     * The origin fields are volatile, so a value set on one thread is visible to readers on
     * another without locking.
     */
    private volatile String originId;
    private volatile String originName;
    private volatile String originData;

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public void setOriginData(String originData) {
        this.originData = originData;
    }

    public String getOriginId() {
        return originId;
    }

    public String getOriginName() {
        return originName;
    }

    public String getOriginData() {
        return originData;
    }

    private volatile String cisePolicyName;

    public void setCisePolicyName(String cisePolicyName) {
        this.cisePolicyName = cisePolicyName;
    }

    public String getCisePolicyName() {
        return cisePolicyName;
    }

    /** The data the upstream call carried for this continuing transaction. */
    public synchronized void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }

    // The servlet and service-endpoint members (http.servlet, serviceendpoints, Struts' hub setParameters)
    private volatile Map<String, String[]> parameters;
    /**
     * Copied onto each snapshot that createSnapshot builds while it is non-null.
     */
    private volatile Long serviceEndpointId;

    public Map<String, String[]> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    public void setServiceEndpointId(Long serviceEndpointId) {
        this.serviceEndpointId = serviceEndpointId;
    }
}
