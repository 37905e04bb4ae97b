/*
 * Builds request segments and process snapshots from finished snapshots and sends them to the
 * controller in batches. Callers hand in a snapshot through submitSnapshot, which calls
 * buildSegment and then either queues the segment in a bounded queue or defers it to the
 * SegmentCollector. Building a segment whose snapshot has a call graph also queues a process
 * snapshot, plus derived call-graph and allocation segments. Each run drains the collector's
 * completed segments and both queues, sends them in one controller request, and then reports exit
 * calls. Callers keep a byte counter through addSegmentBytes and reset it with resetCounters, and
 * new submissions are throttled by comparing it against SnapshotService.pageCount.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.ControllerRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigDumpLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChainBuilder;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.ServiceEndPoints;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Submitting threads and the thread executing run share state here. Both queues are thread-safe
 * ArrayBlockingQueues, and the enabled flag is volatile, so producers never block and a drain in
 * run sees every entry offered before it.
 */
public class SnapshotDispatcher implements Task {
// ------------------------------ FIELDS ------------------------------

    /**
     * Encoded message texts, decoded once at class initialization.
     */
    private static final String[] MESSAGES = {decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars(""))};

    /**
     * The singularity.log4j Logger used to for log operations
     */
    private static final Logger logger = Logger.getLogger(decode(toKeyChars("")));
    /**
     * Passed to SnapshotExitCall call elements when an invalid exit call is removed from them in
     * filterValidExitCalls.
     */
    private final ConfigLogListener loggerWrapper = new ConfigLogListener(logger);

    /**
     * Caps the warning for responses that parse to null: warnings are logged while the counter is
     * below this value, so at most five in a row.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 5;
    /**
     * Count limit for queued segments, separate from the byte threshold in isSegmentQueueFull;
     * once 500 entries wait, offer returns false and the segment is dropped.
     */
    private static final int SEGMENT_QUEUE_CAPACITY = 500;

    /**
     * Supplies controller host, port, machine and node ids, the skew handler, and the enabled
     * check that gates run.
     */
    private final IConfigurationChannel configChannel;

    /**
     * Only consulted when debug logging is on, to record the memory footprint of each built
     * segment.
     */
    private final MemoryUsageRecorder debugLogger;
    private final ControllerRequestFactory requestFactory;
    private final SegmentFilter segmentFilter;
    /**
     * Serves two roles: run drains completed segments from it, and buildSegment hands it the
     * segments that the filter chooses to defer.
     */
    private final SegmentCollector pendingSegmentSource;
    private final TransactionMonitor transactionMonitor;

    /**
     * Compared with SnapshotService.pageCount * 1024 in isSegmentQueueFull; it changes only
     * through addSegmentBytes and resetCounters, so its accuracy depends on callers.
     */
    private final Counter segmentBytes = new SimpleCounter(0);
    private final BlockingQueue<RequestSegmentData> segmentQueue =
            new ArrayBlockingQueue<RequestSegmentData>(SEGMENT_QUEUE_CAPACITY);

    private static final int PROCESS_QUEUE_CAPACITY = 100;

    /**
     * Grows through addProcessBytes and is read here only for the debug line in run.
     */
    private final Counter processBytes = new SimpleCounter(0);
    private final BlockingQueue<ProcessSnapshotData> processQueue =
            new ArrayBlockingQueue<ProcessSnapshotData>(PROCESS_QUEUE_CAPACITY);

    /**
     * Volatile so that a setEnabled call from another thread is seen by the next run without
     * locking.
     */
    private volatile boolean enabled = true;

    /**
     * Counts consecutive controller responses that parse to null; reset to zero on any parsed
     * response.
     */
    private int failureCount;

// --------------------------- CONSTRUCTORS ---------------------------

    public SnapshotDispatcher(IConfigurationChannel configChannel,
                              MemoryUsageRecorder debugLogger,
                              ControllerRequestFactory requestFactory,
                              SegmentFilter segmentFilter,
                              SegmentCollector pendingSegmentSource,
                              TransactionMonitor transactionMonitor) {
        // The counter starts at zero, so the first five null responses after construction each log
        // a warning.
        this.failureCount = 0;
        this.configChannel = configChannel;
        this.debugLogger = debugLogger;
        this.requestFactory = requestFactory;
        this.segmentFilter = segmentFilter;
        this.pendingSegmentSource = pendingSegmentSource;
        this.transactionMonitor = transactionMonitor;
    }

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface Task ---------------------

    /**
     * Dispatches all waiting segments to the controller.
     */
    public void run() {
        // Read once so that both debug lines at the end of the batch agree, even if the log level
        // changes mid-run.
        final boolean debugEnabled = logger.isDebugEnabled();

        try {
            // Returns before draining, so anything queued while the agent is uninitialized or
            // disabled stays queued for a later run.
            if (!configChannel.isInitializedAndAgentEnabled()) {
                return;
            }

            List<RequestSegmentData> allSegments = new ArrayList<RequestSegmentData>();
            // Collector segments come first, then queue entries in FIFO order; drainTo removes at
            // most what is present at the moment of the call.
            allSegments.addAll(pendingSegmentSource.drainCompletedSegments());
            segmentQueue.drainTo(allSegments);

            List<ProcessSnapshotData> processSnapshotDataList = new ArrayList<ProcessSnapshotData>();
            processQueue.drainTo(processSnapshotDataList);

            if (!allSegments.isEmpty() || !processSnapshotDataList.isEmpty()) {
                // The drained lists are discarded here, because drainTo has already removed their
                // items from the queues.
                if (!enabled) {
                    if (debugEnabled) {
                        logger.debug(MESSAGES[30]);
                    }
                    return;
                }
                sendToController(allSegments, processSnapshotDataList, requestFactory);
                // A batch holding only process snapshots still goes to the controller, but it
                // skips exit-call reporting and the debug summary.
                if(allSegments.isEmpty()) {
                    return;
                }
                reportExitCalls(allSegments);

                if (debugEnabled) {
                    logger.debug(MESSAGES[29] +
                            allSegments.size() + MESSAGES[33] + segmentBytes + MESSAGES[32]);
                    logger.debug(MESSAGES[29] +
                            processSnapshotDataList.size() + MESSAGES[28] + processBytes + MESSAGES[32]);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any failure, including controller or reporting errors, from
            // leaving run.
            logger.warn(MESSAGES[31], e);
        }
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * Builds a segment from the snapshot and queues it for dispatch.
     *
     * @param snapshot The finished snapshot.
     * @return true if the segment was queued.
     */
    public boolean submitSnapshot(Snapshot snapshot) {
        // Builds the debug string only when debug is enabled, because it concatenates snapshot
        // details.
        if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[13] + snapshot.getDeepDivePolicy() + MESSAGES[18] + MESSAGES[16]
                    + snapshot.getSummary() + MESSAGES[18] + MESSAGES[11] + snapshot.getDetails());
        }
        if (snapshot.isDiscarded()) {
            if (logger.isDebugEnabled()) {
                logger.debug(MESSAGES[20] + snapshot);
            }
            return false;
        }
        // Throttles on accumulated bytes, not entry count, so it can reject while the queue still
        // has free slots.
        if (isSegmentQueueFull()) {
            logger.info(MESSAGES[14] + SnapshotService.pageCount + MESSAGES[12] + MESSAGES[17]);
            return false;
        }
        try {
            RequestSegmentData segmentData = buildSegment(snapshot, segmentFilter);
            // Null covers a missing RequestMonitor, a non-positive business transaction id, and a
            // segment deferred to the collector.
            if (segmentData == null) {
                return false;
            }
            boolean added = segmentQueue.offer(segmentData);
            if (!added) {
                logger.warn(MESSAGES[15]);
            }
            // Listeners are notified even when the offer failed, so debug tooling may see segments
            // that never reach the controller.
            notifyDebugListeners(segmentData, transactionMonitor);
            return added;
        } catch (Throwable e) {
            logger.error(MESSAGES[19], e);
            return false;
        }
    }

    /**
     * A single request carries both lists; an empty list is still set on the request rather than
     * omitted.
     */
    private void sendToController(List<RequestSegmentData> segmentData, List<ProcessSnapshotData> processSnapshotData, ControllerRequestFactory requestFactory) {
        try {
            final ConfigLogListener logListener = new ConfigLogListener(logger);
            ControllerRequest controllerRequest = requestFactory.createSnapshotRequest(
                    configChannel.getControllerHost(),
                    configChannel.getControllerPort(),
                    configChannel.getMachineID(),
                    logListener
            );

            controllerRequest.setNodeId(configChannel.getNodeIDString());
            controllerRequest.setRequestSegments(segmentData);
            controllerRequest.setProcessSnapshots(processSnapshotData);

            // Logs each segment before sending, so the output reflects exactly what goes out.
            logSegmentDetails(segmentData);

            ControllerResponse controllerResponse = controllerRequest.send();

            // An error or empty response is logged with its status and leaves failureCount
            // unchanged.
            if (controllerResponse.isError() || controllerResponse.isEmpty()) {
                logger.error(MESSAGES[1] + controllerResponse.getStatus());
            } else {
                try {
                    ControllerRequest r = requestFactory.parseResponse(controllerResponse, logListener);
                    if (r != null) {
                        // Any parsed response resets the counter, even one whose isSuccess is
                        // false.
                        failureCount = 0;

                        if (r.isConfigDumpRequested()) {
                            ConfigDumpLogger.logRequestPair(MESSAGES[6], controllerRequest, r);
                        }

                        if (!r.isSuccess()) {
                            logger.warn(MESSAGES[4] + r.getErrorMessage());
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug(MESSAGES[3] + r.getErrorMessage());
                        }
                    } else if (failureCount++ < MAX_CONSECUTIVE_FAILURES) {
                        logger.warn(MESSAGES[5]);
                    }
                } catch (ControllerException e) {
                    logger.error(MESSAGES[2] + e);
                }
            }

        } catch (Exception e) {
            logger.warn(MESSAGES[7], e);
        }
    }


    /**
     * Builds one flat argument array: a leading label, then a GUID and exit-call array pair per
     * segment. For three segments that is 1 + 2*3 = 7 elements.
     */
    private void reportExitCalls(List<RequestSegmentData> allSegments) {
        boolean registerWithTxnStats = false;
        Object[] exitCallStatArgs = new Object[1 + 2 * allSegments.size()];
        int index = 0;
        exitCallStatArgs[index++] = MESSAGES[23];
        for (RequestSegmentData segmentData : allSegments) {
            exitCallStatArgs[index++] = segmentData.getRequestGUID();
            exitCallStatArgs[index++] = segmentData.getSnapshotExitCalls();
            // Short-circuits once one segment has a non-empty exit-call array; later segments are
            // still copied into the array.
            registerWithTxnStats = registerWithTxnStats ||
                    (segmentData.getSnapshotExitCalls() != null && segmentData.getSnapshotExitCalls().length > 0);
        }
        // Nothing is submitted when every segment has a null or empty exit-call array.
        if (registerWithTxnStats) {
            TransactionStatsReporter.submit(exitCallStatArgs);
        }
    }

    /**
     * Returns false without logging when the 500-entry queue is full, unlike enqueueSegment.
     */
    public boolean offerSegment(RequestSegmentData segmentData) {
        return segmentQueue.offer(segmentData);
    }

    public int getSegmentBytes() {
        return segmentBytes.get();
    }

    public int addSegmentBytes(int length) {
        return segmentBytes.addAndGet(length);
    }

    public int addProcessBytes(int length) {
        return processBytes.addAndGet(length);
    }

    /**
     * Order matters: the filter populates first, then snapshot fields, then call graphers, then
     * the defer decision; the summary is appended only for segments returned to the caller.
     */
    public RequestSegmentData buildSegment(Snapshot snapshot,
                                           SegmentFilter segmentFilter)
            throws IOException {
        final long btnUID = snapshot.getBusinessTransactionId();
        RequestMonitor requestMonitor = snapshot.getRequestMonitor();
        // Dev mode only lowers the log level; both branches drop the snapshot.
        if (null == requestMonitor) {
            if (AgentContext.getInstance().isDevMode()) {
                logger.debug(MESSAGES[37]);
                return null;
            } else {
                logger.warn(MESSAGES[37]);
                return null;
            }
        }
        // Zero or negative ids yield no segment and no log line.
        if (btnUID <= 0) {
            return null;
        }

        RequestSegmentData segmentData = new RequestSegmentData();
        ServiceEndPoints serviceEndPoints = requestMonitor.getServiceEndPoints();
        // Endpoint ids are set only when there is at least one endpoint; otherwise the field is
        // left as the new RequestSegmentData leaves it.
        if (null != serviceEndPoints && serviceEndPoints.size() > 0) {
            segmentData.setServiceEndPointIds(serviceEndPoints.getIds());
        }

        segmentData.setApplicationComponentNodeId(configChannel.getNodeID());
        segmentData.setBusinessTransactionId(btnUID);
        segmentFilter.populate(segmentData, requestMonitor);

        populateSegment(segmentData, snapshot, configChannel.getSkewHandler());
        for (com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGrapher callGrapher : snapshot.getCallGraphers()) {
            callGrapher.apply(segmentData); // proxy: a language agent's request data
        }

        assert requestMonitor.getBusinessTransaction().getId() == btnUID;
        RequestUserExperience ues = requestMonitor.getUserExperience();
        segmentData.setUserExperience(ConfigKeys.keyFor(ues, ues));

        // Dev mode bypasses deferral, so there every filtered segment is sent directly.
        if (segmentFilter.shouldDefer(segmentData, requestMonitor, transactionMonitor)
                && !AgentContext.getInstance().isDevMode()) {
            if (logger.isDebugEnabled()) {
                logger.debug(MESSAGES[36] + segmentData.getRequestGUID() +
                        MESSAGES[35]);
            }
            // The collector receives the segment before appendSummary runs, together with the
            // snapshot's errors and raw summary.
            pendingSegmentSource.addSegment(segmentData, snapshot.getErrors(), snapshot.getSummary());
            return null;
        }
        appendSummary(segmentData, snapshot.getSummary());
        if (logger.isDebugEnabled()) {
            debugLogger.recordMemoryUsage(segmentData, true);
        }
        return segmentData;
    }

    private void populateSegment(RequestSegmentData segmentData,
                                 Snapshot snapshot,
                                 SkewHandler skewHandler)
            throws IOException {

        // Fills timing, logs, chain, exit calls and call graph, and converts the start time from
        // the agent clock to controller time with the skew handler.
        segmentData.setTimeTakenInMilliSecs(snapshot.getTimeTakenInMillis());
        segmentData.setSnapshotExitSequence(snapshot.getExitSequence());

        // Log messages are set only when the count is positive; appendSummary treats a null array
        // as having no log text.
        if (snapshot.getLogMessageCount() > 0) {
            segmentData.setLogMessages(snapshot.getLogMessages());
        }
        segmentData.setServerStartTime(skewHandler.toControllerTime(snapshot.getStartTime()));

        applyCallChain(segmentData, snapshot.getCallChain());
        applyExitCalls(segmentData, snapshot.getExitCallData());
        applyCallGraph(segmentData, snapshot);
        // Must run after applyExitCalls, which overwrites the truncation flag; this only raises
        // the flag when the snapshot says truncated and the exit-call data did not.
        if (snapshot.isExitCallsTruncated() && !segmentData.isExitCallsDataTruncated()) {
            segmentData.setExitCallsDataTruncated(true);
            segmentData.setExitCallsDataTruncationMessage(MESSAGES[0]);
        }
        segmentData.setTransactionProperties(NameValuePair.convertMap(snapshot.getTransactionProperties()));

        segmentData.setEndToEndLatency(snapshot.getEndToEndLatency());
        segmentData.setEndToEndUserExperience(snapshot.getEndToEndUserExperience());
    }

    /**
     * Keeps valid calls in their original order and detaches each invalid one from its call
     * element. Four calls with one invalid give a three-element array.
     */
    private SnapshotExitCall[] filterValidExitCalls(SnapshotExitCall[] exitCalls) {
        List<SnapshotExitCall> validCalls = new ArrayList<SnapshotExitCall>(exitCalls.length);
        for (int i = 0; i < exitCalls.length; i++) {
            SnapshotExitCall exitCall = exitCalls[i];
            if (exitCall.isValid()) {
                validCalls.add(exitCall);
            } else {
                if (exitCall.getCallElement() != null) {
                    exitCall.getCallElement().removeExitCall(exitCall, loggerWrapper);
                }
            }
        }
        return validCalls.toArray(new SnapshotExitCall[validCalls.size()]);
    }

    /**
     * Set transaction chain fields. The call chain is only included if the segment has a non-empty chain. The first
     * segment in a serial transaction must indicate this fact. Otherwise the call chain is deemed to be truncated.
     *
     * @param segmentData The segment data to populate.
     * @param callChain   The list of call nodes stored in the snapshot.
     */
    private void applyCallChain(RequestSegmentData segmentData, List<ExitPointDescriptor> callChain) {
        // The list must be non-null; an empty list marks the segment first in chain and leaves the
        // call chain unset.
        if (callChain.isEmpty()) {
            segmentData.setFirstInChain(true);
            return;
        }
        segmentData.setCallChain(CallChainBuilder.build(callChain));
    }

    private void applyCallGraph(RequestSegmentData segmentData, Snapshot snapshot)
            throws IOException {

        // Without a call graph, the wait and block totals, deep-dive flags and process snapshot
        // are all skipped, but decorateSegment still runs.
        CallGraph callGraph = snapshot.getCallGraph();
        if (null != callGraph) {
            TransactionSnapshotData snapshotData = new TransactionSnapshotData();
            snapshotData.setCallGraph(callGraph);

            // Totals come only from the root node; a graph without a root leaves them unset.
            if (callGraph.getRoot() != null) {
                segmentData.setTotalWaitTime(callGraph.getRoot().getWaitTime());
                segmentData.setTotalBlockTime(callGraph.getRoot().getBlockTime());
            }

            segmentData.setSnapshotData(snapshotData);

            segmentData.setHasDeepDiveData(true);
            segmentData.setDeepDivePolicy(snapshot.getDeepDivePolicy());
            segmentData.setDelayedDeepDive(snapshot.isDelayedDeepDive());
            segmentData.setDelayedDeepDiveOffSet(snapshot.getDelayedDeepDiveOffset());

            ProcessSnapshotData processSnapshotData =
                    CallGraphConverter.toProcessSnapshot(segmentData);
            // Also offers derived call-graph and allocation segments to the segment queue, so one
            // snapshot can add several queue entries.
            enqueueProcessSnapshot(processSnapshotData);

            if (isSegmentQueueFull()) {
                logger.info(MESSAGES[14] + SnapshotService.pageCount + MESSAGES[21]);
            }

            segmentData.setDiagnosticSessionGUID(snapshot.getDiagnosticSessionGuid());
        }

        // Runs for every segment built, with or without a call graph.
        AgentImplementationLoader.getImplementation().decorateSegment(segmentData, snapshot);
    }


    public void enqueueProcessSnapshot(ProcessSnapshotData processSnapshotData) {
        // An IOException while deriving segments is logged, and the process snapshot is still
        // offered afterwards.
        try {
            sendProcessCallGraph(processSnapshotData);
            sendAllocationGraph(processSnapshotData);
        } catch (IOException e) {
            logger.error(MESSAGES[27], e);
        }

        // The queue holds at most 100 process snapshots; extra ones are logged and dropped.
        boolean added = processQueue.offer(processSnapshotData);
        if (!added) {
            logger.warn(MESSAGES[26]);
        }
    }

    private void sendProcessCallGraph(ProcessSnapshotData processSnapshotData)
            throws IOException {
        // Expects getSnapshotData to be non-null, which applyCallGraph guarantees by setting
        // snapshot data before conversion.
        if (null != processSnapshotData.getSnapshotData().getCallGraph()) {
            RequestSegmentData sendData = CallGraphConverter.toCallGraphSegment(processSnapshotData);
            offerSegment(sendData);
            if (isSegmentQueueFull()) {
                logger.info(MESSAGES[22] + SnapshotService.maxQueuedCalls + MESSAGES[21]);
            }
        }
    }

    private void sendAllocationGraph(ProcessSnapshotData processSnapshotData)
            throws IOException {
        // Expects getAllocationData to be non-null.
        if (null != processSnapshotData.getAllocationData().getAllocationGraph()) {
            RequestSegmentData sendData = CallGraphConverter.toAllocationSegment(processSnapshotData);
            offerSegment(sendData);
            if (isSegmentQueueFull()) {
                logger.info(MESSAGES[22] + SnapshotService.maxQueuedCalls + MESSAGES[21]);
            }
        }
    }

    public void enqueueSegment(RequestSegmentData segmentData) {
        if (!segmentQueue.offer(segmentData)) {
            logger.warn(MESSAGES[34]);
        }
    }

    /**
     * Apply the snapshot exit call data.
     *
     * @param segmentData The segment data.
     * @param exitCall    The snapshot exit call data.
     */
    private void applyExitCalls(RequestSegmentData segmentData, ExitCallData exitCall) {
        // A null exit-call array becomes the shared zero-length array, so segments never carry
        // null here.
        final SnapshotExitCall[] exitCalls = exitCall.getExitCalls();
        segmentData.setSnapshotExitCalls(exitCalls == null
                ? EMPTY_EXIT_CALLS : filterValidExitCalls(exitCalls));
        segmentData.setExitCallsDataTruncated(exitCall.isTruncated());
        segmentData.setExitCallsDataTruncationMessage(exitCall.getTruncationMessage());
    }

    public boolean isSegmentQueueFull() {
        // Strictly greater: with pageCount 100 the threshold is 102400, and the queue counts as
        // full only from 102401 bytes.
        return segmentBytes.get() > (SnapshotService.pageCount * 1024);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Shared zero-length array, which costs no allocation per segment.
     */
    private static final SnapshotExitCall[] EMPTY_EXIT_CALLS = new SnapshotExitCall[0];

    private void logSegmentDetails(List<RequestSegmentData> segmentData) {
        // Output debug information.
        if (logger.isDebugEnabled()) {
            for (RequestSegmentData segment : segmentData) {
                logger.debug(segment.toString());
            }
        }
    }

    /**
     * Fills an empty summary with the default, then appends log message values. It stops once the
     * text passes 256 characters: messages of 200 and 100 characters reach 300 and get a marker,
     * and any later messages are skipped.
     */
    public static void appendSummary(RequestSegmentData segmentData, String defaultSummary) {
        if (StringUtils.isEmpty(segmentData.getSummary())) {
            segmentData.setSummary(defaultSummary);
        }
        NameValuePair[] logMessages = segmentData.getLogMessages();
        if (logMessages == null) return;

        StringBuilder sb = new StringBuilder(256);
        for (NameValuePair msg : logMessages) {
            sb.append(msg.getValue());
            // The length is checked after appending, so one long message can push the text well
            // past 256 before the marker.
            if (sb.length() > 256) {
                sb.append(MESSAGES[24]);
                break;
            }
        }
        StringBuilder summarySb = new StringBuilder(300);
        String summary = segmentData.getSummary();
        if (summary != null) {
            summary = summary.trim();
        }
        String logMsgSummary = sb.toString().trim();
        summarySb.append(summary);
        // The separator is added only when both the trimmed summary and the trimmed log text are
        // non-empty; the untrimmed log text is what gets appended.
        if (!StringUtils.isEmpty(summary) && logMsgSummary.length() > 0) {
            summarySb.append(MESSAGES[25]);
        }
        summarySb.append(sb.toString());

        segmentData.setSummary(summarySb.toString());
    }

    /**
     * Drops queued work without sending it; the byte counters are reset separately by
     * resetCounters.
     */
    public void clearQueues() {
        segmentQueue.clear();
        processQueue.clear();
    }

    public void resetCounters() {
        segmentBytes.set(0);
        processBytes.set(0);
    }

    public void notifyDebugListeners(RequestSegmentData segmentData, TransactionMonitor transactionMonitor) {
        // Static flag checked first, so no lookup or event object is built when nobody listens.
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                BusinessTransaction2 busTxn = transactionMonitor.getBusinessTransaction(
                        Long.valueOf(segmentData.getBusinessTransactionId()));
                BusinessTransaction busTxnEvent = new BusinessTransaction();
                busTxnEvent.setId(segmentData.getBusinessTransactionId());
                AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugSnapshotEvent(MESSAGES[9], segmentData,
                                segmentData.isFirstInChain()
                                        ? MESSAGES[10]
                                        : MESSAGES[8],
                                segmentData.getRequestGUID(), segmentData.getDiagnosticSessionGUID(),
                                String.valueOf(busTxn != null ?
                                        busTxn.getDefinition() : busTxnEvent),
                                segmentData.getDeepDivePolicy()));
            } catch (Throwable e) {
                // Catching Throwable keeps listener failures from reaching submitSnapshot, whose
                // return value reflects only the queue offer.
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Each call returns a new SnapshotDelegate wrapping this dispatcher.
     */
    public Task createDelegate() {
        return new SnapshotDelegate(this);
    }

    /**
     * A one-character input gets an extra XOR with 0x5f before decode; longer inputs are passed
     * through as their char array.
     */
    private static char[] toKeyChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, cycling through five
     * fixed values, then interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
