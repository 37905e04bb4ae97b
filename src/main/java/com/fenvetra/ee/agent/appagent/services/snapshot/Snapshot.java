/*
 * Represents one request's snapshot from its start to its hand-off. It holds the request thread,
 * timings, an ExitCallData record, properties, log messages and errors, and for full snapshots a
 * CallStackSampler that feeds a CallGraphReporter. begin binds the current thread and may start
 * sampling; exit calls, data and errors then accumulate while the request runs, and finish or
 * abort ends it. finish builds the request monitor and either hands the snapshot to the sampler or
 * submits it at once, while recordCallGraph submits it when a complete graph arrives after finish.
 * submit checks and sets a flag, so calls after the first do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.concurrent.CopyOnWriteArrayList;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGrapher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphReporter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallMonitorLimiter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackMonitor2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSnapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotPolicyHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The detailed record of one request (a transaction snapshot), taken when a snapshot policy triggers: the exit
 * calls it made, its properties and errors, and, when it is sampled, the call graph built from samples of its
 * thread (CallStackSampler into CallGraphReporter). When the transaction ends the snapshot finishes; once its call
 * graph (if any) is built, it goes to the dispatcher (SnapshotService2.submitSnapshot), which uploads it.
 */
public class Snapshot {

    /** Which thread times the samples carry. */
    public enum CpuTimeCapture {
        /**
         * begin picks only BLOCK_WAIT_CPU, when SnapshotService reports stacks enabled, or
         * otherwise NONE; the other two values are not chosen here.
         */
        NONE, BLOCK_WAIT, BLOCK_WAIT_CPU, ESTIMATE_BLOCK_WAIT
    }

    /** What a policy's call-graph settings decide: whether a sampled call graph is kept. */
    public interface CallGraphPolicy {
        /**
         * Given the snapshot id and its time taken in millis, says whether the snapshot's call
         * graph is kept.
         */
        boolean accepts(long snapshotId, int timeTakenMillis);
    }

    private static final Logger log = Logger.getLogger(Snapshot.class.getName());
    /**
     * Shared by all snapshots, so ids start at 1 and increase across every snapshot this class
     * creates.
     */
    private static final AtomicLong ids = new AtomicLong();
    /** Call graphs are kept for every snapshot unless a session's settings say otherwise. */
    private static final CallGraphPolicy KEEP_ALL = new CallGraphPolicy() {
        public boolean accepts(long snapshotId, int timeTakenMillis) {
            return true;
        }
    };

    /**
     * Taken at construction, so ids follow creation order, not start order.
     */
    private final long id = ids.incrementAndGet();
    private final TransactionContext5 context;
    private final String action;
    private volatile String description;
    private final SnapshotService2 service;
    private final ExitCallData exitCallData;
    private final String sessionId;
    private final String asyncEntryPoint;
    /**
     * Kept in insertion order and guarded by locking on the map itself.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    /**
     * Guarded by locking on the list itself.
     */
    private final List<String> logMessages = new ArrayList<String>();
    private volatile String accountKey;
    private volatile String guid;
    private volatile boolean guidFromPolicy;
    private volatile SnapshotCollectionState callGraphSettings;
    private volatile SnapshotState session;
    private volatile CallGraph callGraph;
    private volatile boolean callGraphDiscarded;
    private volatile HotspotCollector hotspotCollector;
    private volatile Thread thread;
    private volatile CallStackSampler sampler;
    private volatile Object executionInfo;
    private volatile RequestMonitor requestMonitor;
    private volatile Long serviceEndpointId;
    private volatile long startTime;
    private volatile long endTime;
    /**
     * A value of -1 means no execution time was set, so getTimeTaken measures from the clock
     * instead.
     */
    private volatile long executionTime = -1L;
    private volatile boolean stalled;
    private volatile boolean markedSlow;
    private volatile int exitCallCount;
    private volatile boolean exitCallOpen;
    private volatile boolean errorOccurred;
    /**
     * Starts as an empty list, so getSummary can call isEmpty before any errors are set.
     */
    private volatile Collection<ErrorRecord> errors = Collections.emptyList();
    private volatile boolean paused;
    private volatile boolean ended;
    private volatile boolean finished;
    private volatile boolean discarded;
    private volatile boolean submitted;

    public Snapshot(TransactionContext5 context, String action, String description, SnapshotService2 service,
                    ExitCallData exitCallData, String sessionId, String asyncEntryPoint) {
        this.context = context;
        this.action = action;
        this.description = description;
        this.service = service;
        // A null record is replaced, so every method can use exitCallData without a null check.
        this.exitCallData = exitCallData != null ? exitCallData : new ExitCallData();
        this.sessionId = sessionId;
        this.asyncEntryPoint = asyncEntryPoint;
        // This is a first start time; begin sets it again when the snapshot starts on the request
        // thread.
        this.startTime = System.currentTimeMillis();
    }

    // ----------------------------------------------------------------------------------- start and sampling

    /**
     * Starts the snapshot on the current (request) thread; with full snapshots, samples the thread's stack into a
     * call graph rooted as the collector says. False when the call-stack monitor refuses.
     */
    public boolean begin(TransactionContext5 tc, CallStackCollector collector, EnvironmentInfo samplerScheduler,
                         EnvironmentInfo builderScheduler, CallStackMonitor2 monitor, CallStackConfig config,
                         boolean full) {
        this.thread = Thread.currentThread();
        this.startTime = System.currentTimeMillis();
        // Without a full snapshot no sampler is made, so hasCallGraph stays false until a graph is
        // set, and finish submits the snapshot immediately.
        if (!full) {
            return true;
        }
        CpuTimeCapture capture = SnapshotService.isStacksEnabled() ? CpuTimeCapture.BLOCK_WAIT_CPU : CpuTimeCapture.NONE;
        // The first sample is the thread's stack at the reset start time, and it seeds the
        // reporter.
        CallStackSnapshot first = new CallStackSnapshot(startTime, thread.getStackTrace());
        CallGraphReporter reporter = new CallGraphReporter(tc, collector, first, this, SnapshotConfig.snapshotDepth,
                capture, builderScheduler, config);
        // The value config.getDepth(false) returns serves both as the reporter's start argument
        // and as the sampler's interval.
        int interval = config.getDepth(false);
        reporter.start(interval, null);
        // The sampler is stored last; the exit-call, pause, resume and finish paths act on it only
        // once it is set.
        sampler = new CallStackSampler(this, samplerScheduler, config, new CallMonitorLimiter(SnapshotService.maxStackFrames),
                reporter, interval, true, capture, true, false, SnapshotService.minDuration);
        // Every path here returns true.
        return true;
    }

    /** Starts the snapshot of a request whose entry point is known (a stalled or continued request). */
    public boolean beginForRequest(TransactionContext5 tc, CallStackCollector collector, EnvironmentInfo samplerScheduler,
                                   EnvironmentInfo builderScheduler, CallStackMonitor2 monitor, CallStackConfig config,
                                   Object requestTimer, Object entryPoint, boolean full) {
        // Stored before begin, so it is set even when begin returns early without sampling.
        this.executionInfo = entryPoint;
        return begin(tc, collector, samplerScheduler, builderScheduler, monitor, config, full);
    }

    public boolean isCallStackSampling() {
        return sampler != null;
    }

    public Thread getThread() {
        // Falls back to the transaction context's thread until begin or attach binds one.
        return thread != null ? thread : context.getThread();
    }

    public Thread getStackThread() {
        return getThread();
    }

    public int getStackDepth() {
        return SnapshotConfig.callStackDepth;
    }

    public java.util.Set<String> getStackFilter() {
        return null;
    }

    public int getStackStart() {
        return 0;
    }

    public int getStackEnd() {
        return 0;
    }

    public Object getExecutionInfo() {
        return executionInfo;
    }

    public void setExecutionInfo(Object executionInfo) {
        this.executionInfo = executionInfo;
    }

    /** The exit call running now, while one is (the sampler waits for it to end). */
    public SnapshotExitCall getPendingExitCall() {
        // Returns null unless beginExitCall has set the flag and no addExitCall or discardExitCall
        // has cleared it since. Otherwise it returns the most recently recorded call, or null if
        // none is recorded.
        return exitCallOpen ? lastExitCall() : null;
    }

    private SnapshotExitCall lastExitCall() {
        // getExitCalls copies the record, so each call here builds a new array.
        SnapshotExitCall[] calls = exitCallData.getExitCalls();
        return calls.length > 0 ? calls[calls.length - 1] : null;
    }

    public CallStackSnapshot getCallStackSnapshot() {
        Thread t = getThread();
        // With no thread, the sample has an empty stack instead of failing.
        return new CallStackSnapshot(System.currentTimeMillis(), t != null ? t.getStackTrace() : new StackTraceElement[0]);
    }

    public CallGraphPolicy getCallGraphPolicy() {
        // Without session settings, every call graph is accepted.
        return callGraphSettings != null ? callGraphSettings : KEEP_ALL;
    }

    public void setCallGraphSettings(SnapshotCollectionState settings) {
        this.callGraphSettings = settings;
    }

    public void setCallGraphDiscarded(boolean discarded) {
        this.callGraphDiscarded = discarded;
    }

    /** The call graph built from the samples: kept unless discarded, then the snapshot can go. */
    public void recordCallGraph(String rootName, int elements, long elapsedMillis, CallGraph graph, boolean complete) {
        // Once the snapshot is marked discarded, graphs are dropped here and in setCallGraph, but
        // a graph already held stays until clearCallGraph.
        if (!callGraphDiscarded) {
            this.callGraph = graph;
        }
        if (log.isDebugEnabled()) {
            log.debug(this + ": call graph from " + rootName + ", " + elements + " elements in " + elapsedMillis + " ms");
        }
        // Submits only when the graph is complete and finish has already run; a complete graph
        // that arrives before finish does not submit from here.
        if (complete && finished) {
            submit();
        }
    }

    public void setCallGraph(CallGraph graph) {
        if (!callGraphDiscarded) {
            this.callGraph = graph;
        }
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }

    public boolean hasCallGraph() {
        // True as soon as a sampler exists, even before any graph is recorded.
        return callGraph != null || sampler != null;
    }

    public void clearCallGraph() {
        this.callGraph = null;
    }

    public void setHotspotCollector(HotspotCollector collector) {
        this.hotspotCollector = collector;
    }

    /** The hotspot data recorded for the request, from which its call graph is built (SnapshotCallGraphTask). */
    public HotspotCollector getSamples() {
        return hotspotCollector;
    }

    // ----------------------------------------------------------------------------------- exit calls

    public ExitCallData getExitCallTracker() {
        return exitCallData;
    }

    public ExitCallData getExitCallData() {
        return exitCallData;
    }

    public void beginExitCall() {
        exitCallOpen = true;
    }

    /** The exit call now starting is not recorded. */
    public void discardExitCall() {
        exitCallOpen = false;
    }

    /** Records an exit call that ended; false when the record is full. */
    public boolean addExitCall(SnapshotExitCall call, TransactionRecord record) {
        // The open exit call counts as ended whether or not the record keeps it.
        exitCallOpen = false;
        int before = exitCallData.size();
        exitCallData.record(call);
        // The sampler sees the call even when the record dropped it.
        if (sampler != null) {
            sampler.tryCaptureExit(call, record);
        }
        // Size grows only when the call was kept. The result is false for null, for a duplicate,
        // or for a full record, for example three calls held with a limit of 3.
        return exitCallData.size() > before;
    }

    /** Records an exit call; false when the snapshot's exit-call limit was reached. */
    public boolean addExitCall(SnapshotExitCall call) {
        // Unlike the two-argument form, this leaves the open-call flag and the sampler alone.
        int before = exitCallData.size();
        exitCallData.record(call);
        return exitCallData.size() > before;
    }

    public void appendExitCall(SnapshotExitCall call) {
        exitCallData.record(call);
    }

    public void setExitCalls(Collection<SnapshotExitCall> calls) {
        // Clearing also resets the truncation flag and message, so the new calls count against the
        // limit from zero.
        exitCallData.clear();
        attachExitCalls(calls);
    }

    public void attachExitCalls(Collection<SnapshotExitCall> calls) {
        if (calls != null) {
            for (SnapshotExitCall call : calls) {
                // Each call goes through record, so nulls and duplicates are skipped and the limit
                // still applies.
                exitCallData.record(call);
            }
        }
    }

    public void clearExitCalls() {
        exitCallData.clear();
    }

    public int getExitCallCount() {
        // Counted apart from the record, so it can exceed the number of recorded calls when some
        // were dropped.
        return exitCallCount;
    }

    public void incrementExitCallCount() {
        exitCallCount++;
    }

    public boolean isExitCallsTruncated() {
        return exitCallData.isTruncated();
    }

    public String getExitSequence() {
        StringBuilder sb = new StringBuilder();
        for (SnapshotExitCall call : exitCallData.getExitCalls()) {
            // Joins the call types with commas in recording order, for example "A,B"; the result
            // is empty when nothing is recorded.
            sb.append(sb.length() == 0 ? "" : ",").append(call.getType());
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------------------------- data

    public void addProperty(String name, String value) {
        synchronized (properties) {
            // A repeated name replaces the old value and keeps its first position.
            properties.put(name, value);
        }
    }

    public void addData(String name, String value) {
        addProperty(name, value);
    }

    public Map<String, String> getData() {
        return getTransactionProperties();
    }

    public Map<String, String> getTransactionProperties() {
        synchronized (properties) {
            // Returns a copy taken under the lock, so callers see a stable map and cannot change
            // the snapshot's own.
            return new LinkedHashMap<String, String>(properties);
        }
    }

    public void addLogMessage(String message) {
        synchronized (logMessages) {
            logMessages.add(message);
        }
    }

    public int getLogMessageCount() {
        synchronized (logMessages) {
            return logMessages.size();
        }
    }

    /** The log messages, numbered in the order they came. */
    public NameValuePair[] getLogMessages() {
        synchronized (logMessages) {
            NameValuePair[] pairs = new NameValuePair[logMessages.size()];
            for (int i = 0; i < pairs.length; i++) {
                // Numbering starts at 1: messages "a" and "b" give the pairs 1=a and 2=b.
                pairs[i] = new NameValuePair(String.valueOf(i + 1), logMessages.get(i));
            }
            return pairs;
        }
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public void setServiceEndpointId(Long id) {
        this.serviceEndpointId = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setGuidFromPolicy(boolean fromPolicy) {
        this.guidFromPolicy = fromPolicy;
    }

    public String getDiagnosticSessionGuid() {
        // The guid is exposed only when a policy set it or the context is a diagnostic session;
        // otherwise this returns null even if a guid is set.
        return guidFromPolicy || context.isDiagnosticSession() ? guid : null;
    }

    public void setErrorOccurred(boolean errorOccurred) {
        this.errorOccurred = errorOccurred;
    }

    public void setErrors(Collection<ErrorRecord> errors) {
        this.errors = errors;
    }

    public Collection<ErrorRecord> getErrors() {
        return errors;
    }

    public void markError() {
        errorOccurred = true;
    }

    // ----------------------------------------------------------------------------------- identity

    public long getId() {
        return id;
    }

    /** The key of the snapshot's slot in the snapshot cache: its business transaction. */
    public long getKey() {
        // Returns -1 when the context has no business transaction, as getBusinessTransactionId
        // does.
        return getBusinessTransactionId();
    }

    public String getName() {
        return context.getTransactionName();
    }

    public String getLogPrefix() {
        return "[" + getName() + " " + id + "] ";
    }

    public String getPolicyName() {
        return action;
    }

    public String getDeepDivePolicy() {
        return action;
    }

    public boolean isDelayedDeepDive() {
        return false;
    }

    public int getDelayedDeepDiveOffset() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        // Optional parts are added only when present: description "slow" with session "s1" and no
        // async entry point gives "slow session s1".
        return description + (sessionId != null ? " session " + sessionId : "")
                + (asyncEntryPoint != null ? " from " + asyncEntryPoint : "");
    }

    /** The diagnostic session the snapshot belongs to, if any. */
    public SnapshotState getDescriptor() {
        return session;
    }

    public void setSession(SnapshotState session) {
        this.session = session;
    }

    public String getSummary() {
        // Example: an error under action "slow" for name "checkout", taking 250 ms with 2 calls
        // and 1 error, gives "error slow: checkout (250 ms, 2 exit calls, 1 errors)".
        return (errorOccurred ? "error " : "") + action + ": " + getName() + " (" + getTimeTaken() + " ms, "
                + exitCallData.size() + " exit calls" + (errors.isEmpty() ? "" : ", " + errors.size() + " errors") + ")";
    }

    public TransactionContext5 getContext() {
        return context;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return context.getBusinessTransaction();
    }

    public long getBusinessTransactionId() {
        BusinessTransaction2 bt = context.getBusinessTransaction();
        return bt != null ? bt.getId() : -1L;
    }

    public String getRequestId() {
        return context.getGuid();
    }

    public List<ExitPointDescriptor> getCallChain() {
        return context.getCallChain();
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    public String getEndToEndUserExperience() {
        return String.valueOf(context.getUserExperience());
    }

    public long getEndToEndLatency() {
        return getTimeTaken();
    }

    // ----------------------------------------------------------------------------------- timing

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTime() {
        // Returns the end time once it is set, and the start time before that.
        return endTime > 0 ? endTime : startTime;
    }

    /** The request was found stalled while running: its segment tells a stall. */
    public void setStalled(boolean stalled) {
        this.stalled = stalled;
    }

    /** The request was found slow while running: its segment tells a slow request. */
    public void setMarkedSlow(boolean markedSlow) {
        this.markedSlow = markedSlow;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public int getTimeTaken() {
        // An explicit execution time takes precedence over the clock.
        if (executionTime >= 0) {
            return (int) executionTime;
        }
        long end = endTime > 0 ? endTime : System.currentTimeMillis();
        // Otherwise this is end minus start, using the current time while the snapshot has not
        // ended, and never below zero: a start of 1000 and an end of 1250 give 250.
        return (int) Math.max(0L, end - startTime);
    }

    public int getTimeTakenInMillis() {
        return getTimeTaken();
    }

    public long getDuration() {
        return getTimeTaken();
    }

    // ----------------------------------------------------------------------------------- life cycle

    public void attach(TransactionContext5 tc) {
        // Only the first binding counts, so a thread set by begin is kept.
        if (thread == null) {
            thread = tc.getThread();
        }
    }

    public void pause() {
        paused = true;
        // The sampler is suspended along with the snapshot; a snapshot still paused at finish is
        // marked discarded.
        if (sampler != null) {
            sampler.suspend();
        }
    }

    public void resume() {
        paused = false;
        if (sampler != null) {
            sampler.resume();
        }
    }

    public void markEnded() {
        ended = true;
        // An end time set earlier, for instance by setEndTime, is kept.
        if (endTime == 0L) {
            endTime = System.currentTimeMillis();
        }
    }

    // The transaction was given up (SpringIntegrationReceiveInterceptor): sampling stops and nothing is sent
    public void abort() {
        // Does nothing after finish or after an earlier abort.
        if (finished) {
            return;
        }
        markEnded();
        discarded = true;
        finished = true;
        // The sampler is read once into a local before closing. submit is never called here, so
        // the service does not receive the snapshot from this path.
        CallStackSampler s = sampler;
        if (s != null) {
            s.close();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    /**
     * Ends the snapshot: the request's data is gathered, sampling stops (the call graph is then built in the
     * background and the snapshot goes out once it is), or without sampling the snapshot goes out now.
     */
    public void finish() {
        // Repeated calls, or a call after abort, do nothing.
        if (finished) {
            return;
        }
        markEnded();
        // A snapshot paused at the end is discarded, but it still goes through the hand-off below.
        discarded = paused;
        requestMonitor = SnapshotPolicyHelper.createTransactionInfo(context, context.getBusinessTransaction());
        // A stall takes precedence over slow when both are marked.
        if (stalled) {
            requestMonitor.setUserExperience(RequestUserExperience.STALL);
        } else if (markedSlow) {
            requestMonitor.setUserExperience(RequestUserExperience.SLOW);
        }
        if (serviceEndpointId != null) {
            requestMonitor.getServiceEndPoints().add(serviceEndpointId.longValue());
        }
        // Set before the hand-off, so a complete graph recorded from then on can submit through
        // recordCallGraph.
        finished = true;
        CallStackSampler s = sampler;
        if (s != null) {
            s.submit(this);
        } else {
            submit();
        }
    }

    private void submit() {
        // The flag makes calls after the first do nothing, whichever of finish and recordCallGraph
        // comes first.
        if (!submitted) {
            submitted = true;
            service.submitSnapshot(this);
        }
    }

    public String toString() {
        return "Snapshot[" + id + " " + action + " " + description + "]";
    }

    // proxy: a language agent's snapshot (ProcessSnapshotContext) takes the description of the policy that asked for
    // it, and adds what its agent sent of the request to the request segment (SnapshotDispatcher.buildSegment).
    private final List<CallGrapher> callGraphers = new CopyOnWriteArrayList<CallGrapher>();

    public void setDescription(String description) {
        this.description = description;
    }

    public void addCallGrapher(CallGrapher callGrapher) {
        callGraphers.add(callGrapher);
    }

    public List<CallGrapher> getCallGraphers() {
        // Returns the live list, not a copy; because it is copy-on-write, it can be iterated while
        // others add to it.
        return callGraphers;
    }
}
