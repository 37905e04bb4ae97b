/*
 * Coordinates call-stack sampling for one transaction's snapshot: producers push CallStackSnapshot
 * samples into a bounded queue, and a SnapshotCallGraphBuilder created by start and run
 * periodically on eventSink consumes them. The builder calls back into isRelevant and resolve to
 * classify frames, and into reportGraph and finishGraph to hand the built CallGraph to the
 * Snapshot. Samples that cannot be queued set a drop flag that later marks the graph as truncated.
 * stop only marks the builder stopped, while close sets the closed flag first so that offer, put
 * and start bail out, then empties the queue and cancels the scheduled task.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProvider;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSettings;
import com.fenvetra.ee.agent.util.ActivatableComponent;
import com.fenvetra.ee.agent.util.HotspotController;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.JavaLazyInit;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.LazyHolder;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CallGraphReporter implements ActivatableComponent {

    /**
     * Seconds that put blocks waiting for queue space before falling back.
     */
    private static final int WAIT_TIMEOUT = 30;

    public static final String dumpDir;

    private static final String truncationMessage;

    private static final Logger LOG;

    private static final Logger traceLogger;

    private static final CallResolver resolver;

    /**
     * Log and description texts, filled by index in the static block and addressed by index
     * throughout the class.
     */
    private static final String[] messages;


    private final String identifier;

    private final CallStackConfig config;

    /**
     * Strong reference, set to null by clearBuilder; snapshotRef remains as a weak fallback for
     * finishGraph.
     */
    private Snapshot snapshot;

    private WeakReference<Snapshot> snapshotRef;

    private final EnvironmentInfo eventSink;

    private final CallStackCollector collector;

    /**
     * typeCheck and nameCheck are read once from the global transaction settings in the
     * constructor and passed to every resolve call.
     */
    private final boolean typeCheck;

    private final boolean nameCheck;

    /**
     * Construction time; reportGraph and the debug output in finishGraph measure elapsed time from
     * here.
     */
    private final long startTime = Clock.now();

    private final CallStackSnapshot template;

    private final Snapshot.CpuTimeCapture cpuTimeCapture;

    /**
     * Bounded to snapQueueSize; isFull, offer and put all depend on that capacity.
     */
    private final BlockingQueue<CallStackSnapshot> queue;

    /**
     * Filled by shouldTrace and joined into the graph by finishGraph.
     */
    private final Set<String> excludedPackages = new HashSet<String>();

    private LazyHolder<SnapshotCallGraphBuilder> builderHolder = new JavaLazyInit<SnapshotCallGraphBuilder>();

    private ScheduledTask scheduledTask;

    private volatile boolean closed = false;

    /**
     * recordDrop increments it only while it reads zero, so it acts as a flag that at least one
     * sample was dropped; finishGraph reads it to decide truncation.
     */
    private final Counter counter = new SimpleCounter(0);

    /**
     * Weak so that this reporter and its builder do not keep the transaction context reachable.
     */
    private final WeakReference<TransactionContext5> contextRef;

    /**
     * Whether the DEBUG logging level is enabled on our logger.
     */
    private final boolean debugEnabled = LOG.isDebugEnabled();

    static {
        // 34 slots, matching the highest index used, 33.
        String[] strings = new String[34];
        truncationMessage = decode(prepare(""));
        dumpDir = decode(prepare(""));
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        strings[20] = decode(prepare(""));
        strings[21] = decode(prepare(""));
        strings[22] = decode(prepare(""));
        strings[23] = decode(prepare(""));
        strings[24] = decode(prepare(""));
        strings[25] = decode(prepare(""));
        strings[26] = decode(prepare(""));
        strings[27] = decode(prepare(""));
        strings[28] = decode(prepare(""));
        strings[29] = decode(prepare(""));
        strings[30] = decode(prepare(""));
        strings[31] = decode(prepare(""));
        strings[32] = decode(prepare(""));
        strings[33] = decode(prepare(""));
        messages = strings;
        LOG = Logger.getLogger(decode(prepare("")));
        traceLogger = Logger.getLogger(decode(prepare("")));
        resolver = new CallResolver();
    }


    /**
     * txc must be non-null because its GUID is read; a null template throws before any field is
     * assigned.
     */
    public CallGraphReporter(TransactionContext5 txc,
                             CallStackCollector collector,
                             CallStackSnapshot template,
                             Snapshot snapshot,
                             int snapQueueSize,
                             Snapshot.CpuTimeCapture cpuTimeCapture,
                             EnvironmentInfo eventSink,
                             CallStackConfig config) {
        boolean strictMode = AgentFlags.strictMode;

        if (template == null)
            throw new IllegalStateException(messages[19]);

        this.collector = collector;
        this.template = template;
        this.config = config;

        this.eventSink = eventSink;
        this.snapshot = snapshot;
        this.snapshotRef = new WeakReference<Snapshot>(snapshot);

        this.cpuTimeCapture = cpuTimeCapture;
        this.identifier = txc.getGuid();

        // A LinkedBlockingQueue rejects a capacity below 1, so snapQueueSize must be at least 1.
        this.queue = new LinkedBlockingQueue<CallStackSnapshot>(snapQueueSize);

        this.contextRef = new WeakReference<TransactionContext5>(txc);

        TransactionSettings txci = TransactionMonitorService3.getTransactionMonitor().getTransactionSettings();
        this.typeCheck = CallResolutionSettings.isTypeCheckEnabled(txci);
        this.nameCheck = CallResolutionSettings.isNameCheckEnabled(txci);


        if (debugEnabled) {
            if (null != snapshot) {
                LOG.debug(messages[18] + snapshot.getId() +
                        messages[17] + snapshot.getRequestId() + messages[20] + snapshot.getDuration() + "");
            }
        }

        // Registration happens before the constructor returns, so the controller can see this
        // instance while the remaining lines run.
        HotspotController.getInstance().register(this);

        // When AgentFlags.toggleEnabled is set, every construction inverts the global strictMode
        // relative to the value read on entry.
        if (AgentFlags.toggleEnabled) {
            AgentFlags.strictMode = !strictMode;
        }
    }


    /**
     * Start the builder with the given sampling interval.
     *
     * @param samplingPeriod sampling interval
     * @param tr             tracer for the builder, or null to use the default one
     */
    public void start(int samplingPeriod, CallStackTracer tr) {

        // A closed reporter never creates or schedules a builder.
        if (isClosed())
            return;

        CallStackTracer tracer = tr;

        if (null == tracer) {
            tracer = CallStackTracer.DEFAULT;

            // Any failure to open the trace file is logged at trace level and the DEFAULT tracer
            // is kept; this path reads snapshot, so it must still be set.
            if (traceLogger.isTraceEnabled() && !AgentContext.getInstance().isFileOutputDisabled()) {
                try {
                    String stackDir = config.getTraceDirectory();
                    PrintWriter pw = open(stackDir);
                    tracer = new ValueFormatter(pw, identifier, snapshot.getRequestId());
                } catch (Exception err) {
                    LOG.trace(messages[25] + snapshot.getRequestId() + "", err);
                }
            }
        }

        SnapshotCallGraphBuilder reporter = new SnapshotCallGraphBuilder(queue, template, collector,
                cpuTimeCapture, this, tracer, contextRef);

        // Stored before scheduling, so currentBuilder, stopBuilder and describe can see the
        // builder even if scheduling returns null.
        builderHolder.set(reporter);

        // the first run comes after twice the sampling period
        scheduledTask = eventSink.schedule(reporter, samplingPeriod * 2, samplingPeriod, AgentTimeUnit.MILLISECONDS);

        /* scheduling failed */
        if (null == scheduledTask && debugEnabled) {
            LOG.debug(String.format(messages[26], reporter));
            if (!AgentFlags.strictMode)
                return;
        }


        // A null scheduledTask is reported only when debug logging is on; the method finishes the
        // same way in either case.
        if (LOG.isTraceEnabled())
            LOG.trace(String.format(messages[27], this.toString(), reporter.toString()));

    }


    public SnapshotCallGraphBuilder currentBuilder() {
        return builderHolder.get();
    }

    /**
     * Creates the dumpDir subdirectory under stackDir if it is missing, and builds the file name
     * from messages[21], the current timestamp, and messages[23] and messages[24]; PrintWriter
     * throws an IOException if the file cannot be created.
     */
    PrintWriter open(String stackDir) throws IOException {
        String timeStamp = Clock.timestamp();

        File directory = new File(stackDir, dumpDir);
        directory.mkdirs();

        File traceFile = new File(directory, messages[21] + timeStamp + messages[23] + messages[24]);

        LOG.trace(messages[22] + traceFile + "");
        return new PrintWriter(traceFile);
    }


    /**
     * Counts a sample lost outside this reporter's queue, using the same bookkeeping as an
     * overflow.
     */
    public void reportDropped() {
        recordDrop();

    }

    public boolean isFull() {
        return 0 == this.queue.remainingCapacity();
    }

    /**
     * Non-blocking; returns false when closed, when the sample is empty, or when there is no room.
     * Empty samples are not counted as drops, but both full cases call recordDrop.
     */
    public boolean offer(CallStackSnapshot ss) {
        if (LOG.isTraceEnabled())
            LOG.trace(String.format(messages[28], toString()));

        if (isClosed()) return false;

        if (ss.isEmpty()) {
            return false;
        }

        if (queue.remainingCapacity() == 0) {
            recordDrop();
            return false;
        }

        if (debugEnabled)  LOG.debug(String.format(messages[29], this, ss));

        // Capacity may be taken by another producer after the check above, so a failed offer is
        // also counted as a drop.
        if (!queue.offer(ss)) {
            recordDrop();
            return false;
        }

        return true;
    }

    /**
     * Blocks up to WAIT_TIMEOUT seconds. On timeout it logs an error and makes one non-blocking
     * offer of the snapshot's current call-stack sample, which also records a drop if the queue is
     * still full.
     */
    public void put(CallStackSnapshot ss) {
        if (LOG.isTraceEnabled())
            LOG.trace(String.format(messages[15], toString()));

        if (isClosed()) {
            return;
        }

        try {
            if (!queue.offer(ss, WAIT_TIMEOUT, TimeUnit.SECONDS)) {
                LOG.error(messages[14]);
                if (null != snapshot && !isClosed()) {
                    this.offer(snapshot.getCallStackSnapshot());
                }
            }

        } catch (InterruptedException e) {
            // The interrupt is logged and swallowed, and the thread's interrupt status is not
            // restored.
            LOG.debug(messages[13], e);
        }
    }


    /**
     * Stop builder.
     */
    public void stop() {
        if (LOG.isTraceEnabled()) LOG.trace(String.format(messages[5], toString()));

        if (isClosed())  return;

        stopBuilder();

        Snapshot s = this.snapshot;
        if (debugEnabled && null != s) LOG.debug(messages[4] + s.getId());

    }

    public void close() {
        if (debugEnabled) LOG.debug(String.format(messages[3], this));

        // Set before anything else so that concurrent offer, put and start calls see the reporter
        // as closed while the teardown below runs.
        closed = true;

        stopBuilder();

        // Get rid of all the enqueued callstacks ...
        queue.clear();

        shutdown();
    }

    private void stopBuilder() {
        SnapshotCallGraphBuilder scgb = builderHolder.get();
        if (null != scgb) {
            scgb.markStopped();
        }
    }


    /**
     * Requires snapshot to still be set, so it must run before clearBuilder; the nominal root name
     * is the root's text, the separator in messages[7], and its line number.
     */
    void reportGraph(CallGraph callGraph) {
        if (debugEnabled) LOG.debug(String.format(messages[8], this));

        // Figure out a nominal root.
        CallElement root = callGraph.getRoot();
        String nominalRootName = root.toString() + messages[7] + root.getLineNumber() + "";

        int matchedSamples = callGraph.getTotalElementCount();
        long elapsed = Clock.now() - startTime;
        snapshot.recordCallGraph(nominalRootName, matchedSamples, elapsed, callGraph, true);
    }

    void shutdown() {
        if (debugEnabled) LOG.debug(String.format(messages[16], this));

        if (null != scheduledTask) {
            // cancel(false) allows an execution already in progress to finish.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }

        clearBuilder();
    }

    private void clearBuilder() {
        SnapshotCallGraphBuilder b = null;
        // getAndSet hands the builder to only one caller, so b.clear() runs at most once per
        // builder even when close and shutdown race.
        if (null != (b = builderHolder.getAndSet(null))) {
            if (debugEnabled)
                LOG.debug(String.format(messages[6], this, b));

            b.clear();
        }

        // Drops the strong reference; finishGraph can still reach the snapshot through snapshotRef
        // until it is collected.
        this.snapshot = null;
    }


    void finishGraph(CallGraph callGraph) {
        if (LOG.isTraceEnabled()) LOG.trace(String.format(messages[33], this.toString()));

        // A truncation flag and message already set by the builder are kept; otherwise the graph
        // is marked truncated only if a drop was recorded.
        if (!callGraph.isDataTruncated()) {
            boolean truncated = counter.get() > 0;
            callGraph.setDataTruncated(truncated);
            if (truncated) {
                callGraph.setDataTruncationMessage(truncationMessage);
            }
        }

        if (!excludedPackages.isEmpty()) {
            callGraph.setExcludedPackages(StringUtils.join(excludedPackages));
        }


        if (debugEnabled) {
            LOG.debug(messages[31] + callGraph.getTotalElementCount()
                    + messages[30]
                    + (Clock.now() - startTime)
                    + messages[32]);
        }

        // After shutdown the strong field is null, so the weak reference is used; if that has been
        // collected too, the graph is discarded.
        Snapshot s = (null != snapshot ? snapshot : snapshotRef.get());
        if (null != s)
            s.setCallGraph(callGraph);
    }

    private boolean isTrackable(CallType callType) {
        // Any call type other than POJO and POCO counts as trackable.
        return callType != CallType.POJO && callType != CallType.POCO;
    }

    /**
     * Checks to see if the stack frame should be traced or should be opaque.
     *
     * @param element the stack frame to check
     * @return <code>true</code> if the stack frame should be traced.  <code>false</code> if is should be opaque.
     */
    private boolean shouldTrace(final StackTraceElement element) {
        // Checks run in this order: an excluded class or a listed class and method pair makes the
        // frame opaque; an included class records its package and is traced; any other class is
        // traced only if its name starts with messages[12].
        String fqClassName = element.getClassName();
        if (config.isExcluded(fqClassName)) {
            return false;
        }

        String methodName = element.getMethodName();
        if (config.containsEntry(fqClassName, methodName)) {
            return false;
        }

        if (config.isIncluded(fqClassName)) {
            // Record the package that has been excluded so it can be shown to the user.
            String excludedPackage = StringUtils.getPackageName(fqClassName);
            excludedPackages.add(excludedPackage);
            return true;
        }

        return fqClassName.startsWith(messages[12]);
    }

    private boolean matchesStack(StackTraceElement element, StackTraceArray<StackTraceElement> src, int idx) {
        if (!SnapshotService.stackMatchingEnabled)
            return false;

        String className = element.getClassName();

        return config.matches(className, src, idx);
    }

    /**
     * Evaluation short-circuits, so shouldTrace, and its write to excludedPackages, runs only when
     * the call type is not trackable and no stack match applies.
     */
    boolean isRelevant(ResolvedCall resolvedCall, StackTraceElement element, StackTraceArray<StackTraceElement> src, int idx) {
        return isTrackable(resolvedCall.getCallType()) || matchesStack(element, src, idx) || shouldTrace(element);
    }

    ResolvedCall resolve(final StackTraceElement element) {
        // A single static resolver is shared by all instances, while the check flags are per
        // instance.
        return resolver.resolve(element.getClassName(), element.getMethodName(), element.getFileName(), nameCheck, typeCheck);
    }


    private void recordDrop() {
        // Log only the first overflow.
        if (0 == counter.get()) {
            if (1 == counter.incrementAndGet())
                LOG.debug(messages[9]);
        }

        // Unlike the log, the global dropped-sample count is incremented on every drop when a
        // provider is present.
        SnapshotInfoProvider infoProvider = SnapshotService.getInfoProvider();
        if (infoProvider != null) {
            infoProvider.incrementDroppedCallstackSamples();
        }
    }

    boolean isScheduled() {
        // Returns true when no task exists; otherwise it returns the task's isDone result.
        return null != scheduledTask ? scheduledTask.isDone() : true;
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Always reports active, whatever the closed state.
     */
    public boolean isActive() {
        return true;
    }

    public String describe() {

        StringBuilder sb = new StringBuilder(this.toString());

        SnapshotCallGraphBuilder callStack = builderHolder.get();

        // The builder description is followed by messages[0] only while no task is scheduled, plus
        // messages[1] in strict mode; with no builder only messages[1] is appended.
        if (null != callStack) {
            sb.append(messages[2]).append(callStack.toString());
            if (null == scheduledTask) {
                sb.append(messages[0]);

                if (AgentFlags.strictMode)
                    sb.append(messages[1]);
            }

        } else {
            sb.append(messages[1]);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        // Uses messages[10] in place of the snapshot once clearBuilder has released it.
        return String.format(messages[11], super.toString(), null != snapshot ? snapshot.toString() : messages[10]);
    }

    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        // Same scheme as in CallElementFilter but with a different constant: only a one-character
        // input is altered, by XOR with 9.
        if (chars.length == 1) {
            chars[0] ^= 9;
        }
        return chars;
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(char[] chars) {
        int length = chars.length;
        // The key repeats every five positions, e.g. index 3 gives 3 % 5 = 3 and key 24; the input
        // array is overwritten in place and the result is interned.
        for (int idx = 0; idx < length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        return new String(chars).intern();
    }
}
