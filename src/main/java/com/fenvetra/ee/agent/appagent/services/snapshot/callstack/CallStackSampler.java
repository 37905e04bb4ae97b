/*
 * Samples the stack of the thread described by a Snapshot context on a timer, and hands the
 * results to a CallGraphReporter. appendTo schedules the sampler at a fixed rate, or registers it
 * with a shared CallStackOptions when the interval is fixed. Each run tick passes a chain of
 * gates, captures a stack, and either merges it into pendingSnapshot or offers the previous
 * pending snapshot and keeps the new one. The exit-call, event and flush paths also drain
 * pendingSnapshot, and most of them do so while holding the permit. The usual lifecycle is start
 * and reset around sampling periods, stop to unschedule, close to shut out callers, and submit for
 * the final hand-off, which detaches the reporter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;


import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProvider;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.ActivatableComponent;
import com.fenvetra.ee.agent.util.HotspotController;
import com.fenvetra.ee.agent.util.LoggingFlagStore;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCalls;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.Permit;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.ThreadTimeProvider;
import com.fenvetra.ee.util.spi.ThreadTimeReceiver;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.concurrent.TimeUnit;

public final class CallStackSampler
        implements Task, ActivatableComponent {
    /**
     * Message texts used by the log calls, toString and describe, chosen by index; each entry is
     * built once at class load by xorChars followed by xorToString.
     */
    private static final String[] STRINGS = {xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars(""))};
    /**
     * Five seconds expressed in microseconds (5,000,000); this is the timed wait that
     * acquirePermit passes to acquire.
     */
    private static final long PERMIT_WAIT_MICROS = TimeUnit.MICROSECONDS.convert(5L, TimeUnit.SECONDS);
    private static final Logger LOG = Logger.getLogger(xorToString(xorChars("")));
    public static final int MAX_DEPTH_MULTIPLIER = 2;
    /**
     * Static counter shared by every instance; each new sampler takes the next value as createdId,
     * so the first sampler gets 1.
     */
    private static final LongCounter clock = new SimpleLongCounter(0L);
    /**
     * One registry shared by all fixed-interval samplers: appendTo registers with it instead of
     * scheduling, and stop unregisters.
     */
    private static final CallStackOptions pendingRegistry = new CallStackOptions();
    /**
     * Appears in toString, so log lines can tell instances apart.
     */
    public final long createdId = clock.incrementAndGet();
    private final Snapshot context;
    private final EnvironmentInfo scheduler;
    private final ThreadTimeProvider sink;
    private final CallMonitorLimiter snapshotLimiter;
    private final boolean enabled;
    private final Snapshot.CpuTimeCapture cpuTimeCapture;
    private final boolean fixedInterval;
    private final long threshold;
    /**
     * Set only once, by stop through compareAndSet; once set, run and addSnapshot drop their work
     * and flushNow does nothing.
     */
    private final BooleanFlag stopFlag = new Flag(false);
    /**
     * True from start until reset; captureIfSampled captures only while it is true.
     */
    private final BooleanFlag samplingFlag = new Flag(false);
    /**
     * Set by suspend and cleared by resume; run returns early while it is set, but canSample does
     * not check it.
     */
    private final BooleanFlag suspendFlag = new Flag(false);
    /**
     * Holds Clock.now() from the last start and 0 after reset; captureIfSampled needs it to be
     * above 0 and stamps its snapshot with it.
     */
    private final LongCounter timer = new SimpleLongCounter(0L);
    /**
     * Collects the snapshots captured by captureIfSampled and the CPU reading taken in start;
     * reset clears it.
     */
    private final CallStackCollector samples = new CallStackCollector(null);
    /**
     * Set by close; afterwards most entry points return at once.
     */
    private final BooleanFlag closedFlag = new Flag(false);
    private final boolean adaptive;
    private final int initialInterval;
    private final QualityTracker qualityTracker = new QualityTracker();
    private final boolean debugEnabled = LOG.isDebugEnabled();
    private final Counter wallTimeStats = new SimpleCounter();
    private final Counter callTimeStats = new SimpleCounter();
    /**
     * The sample being built up by merging; it is offered to the reporter when a new sample will
     * not merge, or when a flush or capture path drains it.
     */
    private CallStackSnapshot pendingSnapshot;
    /**
     * Adaptive samples counted since the interval last changed; backOff doubles the interval when
     * this reaches SnapshotService.pollInterval.
     */
    private int backoffCount = 0;
    private ScheduledTask scheduledTask;
    /**
     * Current period in milliseconds; it starts at initialInterval and backOff doubles it.
     */
    private int interval;
    /**
     * Set to null by submit, after which run, flush, recordEvent and the capture methods return
     * early.
     */
    private CallGraphReporter callGraph;
    public final Permit permit = new Permit();
    /**
     * Time of the latest run tick, recorded even when the tick returns early; describe reports its
     * age.
     */
    private long runStartMillis;
    /**
     * Fetched lazily on first capture, because SnapshotService may not have a provider yet.
     */
    private SnapshotInfoProvider snapshotStats;

    /**
     * Passes a null sink, so the provider comes from LoggingFlagStore.
     */
    public CallStackSampler(Snapshot context, EnvironmentInfo scheduler, CallStackConfig config, CallMonitorLimiter snapshotLimiter, CallGraphReporter callGraph, int initialInterval, boolean enabled, Snapshot.CpuTimeCapture cpuTimeCapture, boolean startSampling, boolean fixedInterval, long threshold) {
        this(context, scheduler, config, snapshotLimiter, callGraph, initialInterval, enabled, cpuTimeCapture, startSampling, fixedInterval, null, threshold);
    }

    public CallStackSampler(Snapshot context, EnvironmentInfo scheduler, CallStackConfig config, CallMonitorLimiter snapshotLimiter, CallGraphReporter callGraph, int initialInterval, boolean enabled, Snapshot.CpuTimeCapture cpuTimeCapture, boolean startSampling, boolean fixedInterval, ThreadTimeProvider sink, long threshold) {
        // this.callGraph is still null at this point, so toString shows its fallback text instead
        // of the reporter.
        if (this.debugEnabled) {
            LOG.debug(String.format(STRINGS[24], this, callGraph));
        }
        this.context = context;
        this.scheduler = scheduler;
        this.snapshotLimiter = snapshotLimiter;
        // Only adaptive samplers scale their interval here and back off in run; for the others the
        // configured depth is used directly.
        this.adaptive = config.isDefaultDepth();
        int baseInterval = config.getDepth(enabled);
        // Example with pollInterval 5, base 10 and initialInterval 120: computeInterval returns
        // 20, so the period starts at 20 ms.
        this.initialInterval = this.adaptive ? CallStackSampler.computeInterval(initialInterval, baseInterval) : baseInterval;
        this.interval = this.initialInterval;
        this.callGraph = callGraph;
        this.enabled = enabled;
        this.cpuTimeCapture = cpuTimeCapture;
        this.fixedInterval = fixedInterval;
        this.threshold = threshold;
        ThreadTimeProvider provider;
        if (sink == null) {
            provider = LoggingFlagStore.getThreadTimeProvider();
            if (AgentFlags.controlFlag) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                provider = sink;
            }
        } else {
            provider = sink;
        }
        this.sink = provider;
        // start() reads the thread time provider, so it runs once that is set
        if (startSampling) {
            this.start();
        }
        // The sampler is registered with the HotspotController singleton whether or not sampling
        // started.
        HotspotController.getInstance().register(this);
    }

    /**
     * Copies the context's execution info onto the given snapshot and arranges periodic sampling;
     * a closed sampler does nothing.
     */
    public void appendTo(Snapshot snapshot) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(STRINGS[14], this.toString()));
        }
        if (this.isClosed()) {
            return;
        }
        snapshot.setExecutionInfo(this.context.getExecutionInfo());
        if (this.fixedInterval) {
            // A fixed-interval sampler is driven through the shared registry, so the quality
            // record takes the registry's interval rather than this.interval.
            pendingRegistry.register(this, this.scheduler, this.interval);
            this.qualityTracker.recordInterval(pendingRegistry.getInterval(), this.isSampling());
            if (!AgentFlags.controlFlag) return;
        }
        // The first run comes after one interval and then repeats every interval milliseconds; a
        // null task means nothing was scheduled, which is only logged at debug level.
        this.scheduledTask = this.scheduler.scheduleAtFixedRate(this, this.interval, this.interval, AgentTimeUnit.MILLISECONDS);
        if (this.scheduledTask != null) {
            this.qualityTracker.recordInterval(this.interval, this.isSampling());
            if (!this.debugEnabled) return;
            LOG.debug(STRINGS[16] + this.context.getThread() + STRINGS[15] + this.isSampling());
            if (!AgentFlags.controlFlag) return;
        }
        if (!this.debugEnabled) return;
        LOG.debug(String.format(STRINGS[3], this));
    }

    @Override
    public void run() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(STRINGS[41], this.toString()));
        }
        // The timestamp is taken before any gate, so describe shows the age of the latest tick
        // even when that tick did nothing.
        this.runStartMillis = Clock.now();
        CallGraphReporter callGraph = this.callGraph;
        if (callGraph == null || this.isClosed()) return;
        // If the permit is not obtained within five seconds, the tick is skipped without recording
        // a drop.
        if (this.acquirePermit()) {
            try {
                if (this.isStopped()) {
                    return;
                }
                if (this.suspendFlag.get()) {
                    return;
                }
                // While a sampling period is open, a pending exit call on the context skips this
                // tick; otherwise the period is ended by reset before the stack is taken.
                if (this.isSampling()) {
                    if (this.context.getPendingExitCall() != null) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(String.format(STRINGS[13], this.toString()));
                        }
                        return;
                    }
                    this.reset();
                }
                // The gates are checked in this order, and the first one that fails is the drop
                // reason recorded for this tick.
                if (callGraph.isFull()) {
                    this.qualityTracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
                    return;
                }
                if (!this.snapshotLimiter.allowSnapshot()) {
                    this.qualityTracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
                    return;
                }
                // The stack is captured before the second stop check because stop sets its flag
                // without taking the permit, so another thread can stop the sampler during the
                // capture.
                CallStackSnapshot snapshot = this.createSnapshot();
                if (this.isStopped()) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format(STRINGS[42], this.toString()));
                    }
                    this.qualityTracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
                    return;
                }
                // The backOff count includes every sample that survives the gates, whether or not
                // it merges.
                if (this.adaptive) {
                    this.backOff();
                }
                // When merge returns false, the old pending snapshot goes to the reporter and the
                // new one takes its place; when merge succeeds, the new sample is absorbed and
                // pendingSnapshot stays the same object.
                if (this.pendingSnapshot == null || !this.pendingSnapshot.merge(snapshot)) {
                    if (this.pendingSnapshot != null) {
                        callGraph.offer(this.pendingSnapshot);
                    }
                    this.pendingSnapshot = snapshot;
                }
                // Merged samples are counted as well, so the count is of ticks sampled, not of
                // snapshots offered.
                this.qualityTracker.recordSample();
            } finally {
                this.release();
            }
        }
        if (!LOG.isTraceEnabled()) return;
        LOG.trace(String.format(STRINGS[43], this.toString()));
    }

    /**
     * Runs the same gates as run but takes no permit and captures nothing; it still has side
     * effects, because it may end the sampling period through reset and it records drop reasons.
     */
    public boolean canSample() {
        CallGraphReporter callGraph = this.callGraph;
        if (callGraph == null || this.isClosed()) {
            return false;
        }
        if (this.isStopped()) {
            return false;
        }
        if (this.isSampling()) {
            if (this.context.getPendingExitCall() != null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format(STRINGS[13], this.toString()));
                }
                return false;
            }
            this.reset();
        }
        if (callGraph.isFull()) {
            this.qualityTracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
            return false;
        }
        if (!this.snapshotLimiter.allowSnapshot()) {
            this.qualityTracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
            return false;
        }
        return true;
    }

    /**
     * Takes a snapshot captured elsewhere and folds it in through mergeSample; it uses the
     * permit's plain acquire instead of the timed acquirePermit, and it releases the permit on
     * both return paths.
     */
    public void addSnapshot(CallStackSnapshot snapshot) {
        if (!this.permit.acquire()) {
            LOG.warn(STRINGS[46]);
        }
        if (this.isStopped()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format(STRINGS[42], this.toString()));
            }
            this.qualityTracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
            this.release();
            return;
        }
        if (this.pendingSnapshot == null || !this.pendingSnapshot.mergeSample(snapshot)) {
            if (this.pendingSnapshot != null) {
                this.callGraph.offer(this.pendingSnapshot);
            }
            this.pendingSnapshot = snapshot;
        }
        this.qualityTracker.recordSample();
        this.release();
    }

    /**
     * Calls start first, so the sampling flag and timer are reset even when nothing is pending,
     * then hands any pending snapshot to the reporter.
     */
    public void flush() {
        CallGraphReporter callGraph = this.callGraph;
        if (callGraph == null || this.isClosed()) return;
        this.start();
        if (this.acquirePermit()) {
            try {
                if (this.pendingSnapshot != null) {
                    callGraph.offer(this.pendingSnapshot);
                    this.pendingSnapshot = null;
                }
            } finally {
                this.release();
            }
        }
    }

    /**
     * Tracked exit-point types are captured when their time reaches the slow threshold, and other
     * types when the transaction is not excluded; isAlwaysCaptured can add a capture on top.
     * Example: threshold 500 ms and a tracked call of 650 ms gives a capture.
     */
    public boolean tryCaptureExit(SnapshotExitCall call, TransactionRecord txRecord) {
        if (this.isClosed()) {
            return false;
        }
        boolean shouldCapture = this.shouldCaptureType(call) ? this.exceedsSlowThreshold(call) : this.isNotBlocked(txRecord);
        shouldCapture = shouldCapture || SnapshotExitCalls.isAlwaysCaptured(call);
        return this.captureIfSampled(shouldCapture, call);
    }

    public boolean tryCaptureSlowExit(SnapshotExitCall call) {
        boolean condition;
        if (this.isClosed()) {
            return false;
        }
        // A threshold of zero or below means every call qualifies; otherwise the call's time must
        // reach the threshold. Either way captureIfSampled runs, so the pending snapshot is
        // drained and the period ends even when nothing is captured.
        condition = this.isAnyCaptureEnabled() ? this.exceedsThreshold(call) : true;
        if (condition) return this.captureIfSampled(true, call);
        return this.captureIfSampled(false, call);
    }

    /**
     * Ignores both arguments and always reports that nothing was captured.
     */
    public boolean captureExit(SnapshotExitCall call, CallStackSnapshot refSnapshot) {
        return false;
    }

    public boolean captureAt(long instant) {
        return this.captureTimed(null, instant);
    }

    /**
     * Uses CallStackSnapshot.unsetValue in place of an instant.
     */
    public boolean captureCall(SnapshotExitCall call) {
        return this.captureTimed(call, CallStackSnapshot.unsetValue);
    }

    /**
     * Unlike captureIfSampled, this needs no open sampling period and does not call reset. It
     * drains pendingSnapshot first so that offers stay in order, and it returns false only when
     * the reporter is gone, the sampler is closed or the permit times out.
     */
    public boolean captureTimed(SnapshotExitCall call, long instant) {
        CallGraphReporter callGraph = this.callGraph;
        if (callGraph == null || this.isClosed()) return false;
        if (this.acquirePermit()) {
            try {
                if (this.pendingSnapshot != null) {
                    callGraph.offer(this.pendingSnapshot);
                    this.pendingSnapshot = null;
                }
                long startTime = Clock.now();
                StackTraceElement[] trace = ThreadUtils.getStackTrace(this.context, this.context.getStackThread(), this.context.getStackDepth(), this.context.getStackFilter(), this.context.getStackStart(), this.context.getStackEnd());
                CallStackSnapshot snapshot = new CallStackSnapshot(startTime, trace, call, instant);
                this.recordCpuTime(snapshot);
                if (this.debugEnabled) {
                    this.recordDuration(startTime, Clock.now());
                }
                callGraph.offer(snapshot);
                return true;
            } finally {
                this.release();
            }
        }
        return false;
    }

    /**
     * Does nothing.
     */
    public void onIdle(long timestamp) {
    }

    /**
     * Captures only when shouldCapture is true, sampling is on and timer is above 0, and stamps
     * the snapshot with the period's start time from timer, not the current time. Once the permit
     * is released, reset always runs, so the period ends whether or not a capture happened.
     */
    private boolean captureIfSampled(boolean shouldCapture, SnapshotExitCall call) {
        CallGraphReporter callGraph = this.callGraph;
        boolean captured = false;
        if (callGraph == null || this.isClosed()) return captured;
        if (this.acquirePermit()) {
            try {
                if (this.pendingSnapshot != null) {
                    callGraph.offer(this.pendingSnapshot);
                    this.pendingSnapshot = null;
                }
                long snapshotTimestamp = this.timer.get();
                if (shouldCapture && this.isSampling() && snapshotTimestamp > 0L) {
                    long startTime = Clock.now();
                    CallStackSnapshot snapshot = new CallStackSnapshot(snapshotTimestamp, ThreadUtils.getStackTrace(this.context, this.context.getStackThread(), this.context.getStackDepth(), this.context.getStackFilter(), this.context.getStackStart(), this.context.getStackEnd()), call);
                    if (this.snapshotStats == null) {
                        this.snapshotStats = SnapshotService.getInfoProvider();
                    }
                    // If no provider is available yet, the count is skipped but the capture still
                    // goes ahead.
                    if (this.snapshotStats != null) {
                        this.snapshotStats.incrementCallstackSamplesTaken();
                    }
                    this.samples.add(snapshot);
                    if (this.debugEnabled) {
                        this.recordDuration(startTime, Clock.now());
                    }
                    callGraph.offer(snapshot);
                    captured = true;
                }
            } finally {
                this.release();
            }
            this.reset();
            return captured;
        }
        return false;
    }

    private boolean shouldCaptureType(SnapshotExitCall call) {
        return AgentFlags.isTrackedExitPointType(call.getType());
    }

    private boolean isNotBlocked(TransactionRecord txRecord) {
        return !txRecord.isExcluded();
    }

    private boolean exceedsSlowThreshold(SnapshotExitCall call) {
        return call.getTimeTakenInMillis() >= TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().getSlowThreshold();
    }

    /**
     * A positive slow threshold switches on threshold filtering in tryCaptureSlowExit.
     */
    private boolean isAnyCaptureEnabled() {
        return TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().getSlowThreshold() > 0;
    }

    private boolean exceedsThreshold(SnapshotExitCall call) {
        return call.getTimeTakenInMillis() >= TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().getSlowThreshold();
    }

    /**
     * Counts a (type, message) event on pendingSnapshot, first capturing a fresh snapshot if none
     * is pending. When an existing snapshot's hasCount is false for the pair, that snapshot is
     * offered and a new one starts. Example: events A, A, B give one snapshot counting A twice (if
     * hasCount reports A), then a new snapshot for B.
     */
    public void recordEvent(String type, String message) {
        CallGraphReporter callGraph = this.callGraph;
        if (callGraph == null || this.isClosed()) return;
        if (this.acquirePermit()) {
            try {
                check:
                {
                    if (this.pendingSnapshot == null) {
                        this.pendingSnapshot = this.createSnapshot();
                        if (!AgentFlags.controlFlag) break check;
                    }
                    if (!this.pendingSnapshot.hasCount(type, message)) {
                        callGraph.offer(this.pendingSnapshot);
                        this.pendingSnapshot = this.createSnapshot();
                    }
                }
                this.pendingSnapshot.addCount(type, message, 1);
            } finally {
                this.release();
            }
        }
    }

    /**
     * Only BLOCK_WAIT_CPU and BLOCK_WAIT read anything from the provider; any other capture mode
     * leaves the receiver untouched.
     */
    public void recordCpuTime(ThreadTimeReceiver out) {
        if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
            this.sink.captureBlockWaitCpu(this.context.getThread(), out);
            if (!AgentFlags.controlFlag) return;
        }
        if (this.cpuTimeCapture != Snapshot.CpuTimeCapture.BLOCK_WAIT) return;
        this.sink.captureBlockWait(this.context.getThread(), out);
    }

    private CallStackSnapshot createSnapshot() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(STRINGS[4], this.toString()));
        }
        // The snapshot's timestamp is taken before the stack walk, and the walk's cost is recorded
        // only when debug logging is on.
        long startTime = Clock.now();
        StackTraceElement[] trace = ThreadUtils.getStackTrace(this.context, this.context.getStackThread(), this.context.getStackDepth(), this.context.getStackFilter(), this.context.getStackStart(), this.context.getStackEnd());
        if (this.debugEnabled) {
            this.recordDuration(startTime, Clock.now());
        }
        CallStackSnapshot snapshot = new CallStackSnapshot(startTime, trace);
        recordLockInfo(snapshot);
        if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
            this.sink.captureBlockWaitCpu(this.context.getThread(), snapshot);
            if (!AgentFlags.controlFlag) return snapshot;
        }
        if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
            this.sink.captureBlockWait(this.context.getThread(), snapshot);
            if (!AgentFlags.controlFlag) return snapshot;
        }
        // This is reached when neither CPU mode applies, and the timing is set to zeros.
        snapshot.setTiming(0L, 0L, 0L);
        return snapshot;
    }

    /** The monitor the sampled thread is blocked on, if it is, and its owner. */
    private void recordLockInfo(CallStackSnapshot snapshot) {
        Thread thread = this.context.getThread();
        // Only a thread in BLOCKED state is looked up. getThreadInfo returns null for a thread
        // that is no longer alive, and the lock name can be null if the thread moved on after the
        // state check; both cases are skipped.
        if (thread == null || thread.getState() != Thread.State.BLOCKED) {
            return;
        }
        java.lang.management.ThreadInfo info = java.lang.management.ManagementFactory.getThreadMXBean()
                .getThreadInfo(thread.getId());
        if (info != null && info.getLockName() != null) {
            snapshot.setLockInfo(info.getLockName(), info.getLockOwnerName());
        }
    }

    /**
     * Each call adds its elapsed milliseconds, truncated to int, and bumps the call count, so the
     * average equals wall time divided by calls. Example: captures of 2, 5 and 1 ms give 8 and 3.
     * Both figures appear in submit's debug line.
     */
    public void recordDuration(long startTime, long endTime) {
        this.wallTimeStats.addAndGet((int) (endTime - startTime));
        this.callTimeStats.incrementAndGet();
    }

    /**
     * Every adaptive sample is counted, but fixed-interval or unscheduled samplers never
     * reschedule. Example: at 20 ms with pollInterval 5, the fifth sample cancels the task and
     * reschedules it at 40 ms. If rescheduling returns null, the interval stays doubled and the
     * count is still reset.
     */
    private void backOff() {
        this.backoffCount++;
        if (this.fixedInterval) {
            return;
        }
        if (this.backoffCount < SnapshotService.pollInterval) return;
        if (this.scheduledTask == null) return;
        this.scheduledTask.cancel(false);
        this.interval = 2 * this.interval;
        this.scheduledTask = this.scheduler.scheduleAtFixedRate(this, this.interval, this.interval, AgentTimeUnit.MILLISECONDS);
        if (this.scheduledTask == null && this.debugEnabled) {
            LOG.debug(String.format(STRINGS[3], this));
        }
        this.backoffCount = 0;
        this.qualityTracker.recordInterval(this.interval, this.isSampling());
    }

    /**
     * Takes effect only once; a second call returns false. It cancels the task without
     * interrupting a running tick, removes it from the scheduler, and unregisters a fixed-interval
     * sampler from the shared registry. It leaves samplingFlag as it is and restarts the quality
     * counts.
     */
    private boolean stop() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(STRINGS[2], this.toString()));
        }
        if (!this.stopFlag.compareAndSet(false, true)) {
            if (!this.debugEnabled) return false;
            LOG.debug(String.format(STRINGS[1], this));
            return false;
        }
        unschedule:
        {
            if (this.scheduledTask != null) {
                this.scheduledTask.cancel(false);
                this.scheduler.remove(this);
                this.clearTask();
                if (!AgentFlags.controlFlag) break unschedule;
            }
            if (this.fixedInterval) {
                pendingRegistry.unregister(this, this.scheduler);
            }
        }
        this.qualityTracker.refresh();
        if (!this.debugEnabled) return true;
        LOG.debug(String.format(STRINGS[0], this));
        return true;
    }

    private void clearTask() {
        this.scheduledTask = null;
    }

    private boolean isClosed() {
        return this.closedFlag.get();
    }

    /**
     * closedFlag is set before stop, so callers arriving during the stop already see the sampler
     * as closed.
     */
    public void close() {
        if (this.debugEnabled) {
            LOG.debug(String.format(STRINGS[18], this));
        }
        this.closedFlag.set(true);
        this.stop();
    }

    private boolean isStopped() {
        return this.stopFlag.get();
    }

    public boolean isSampling() {
        return this.samplingFlag.get();
    }

    /**
     * Opens a sampling period; calling it again restamps the timer and clears the quality counts.
     */
    public void start() {
        if (this.debugEnabled) {
            LOG.debug(String.format(STRINGS[17], this));
        }
        this.samplingFlag.set(true);
        this.timer.set(Clock.now());
        this.recordCpuTime(this.samples);
        this.qualityTracker.refresh();
    }

    public void reset() {
        if (this.debugEnabled) {
            LOG.debug(String.format(STRINGS[5], this));
        }
        // compareAndSet makes only the first of concurrent resets clear the samples and timer;
        // when sampling is already off, nothing changes.
        if (!this.samplingFlag.compareAndSet(true, false)) return;
        this.samples.clear();
        this.timer.set(0L);
        this.qualityTracker.onReset();
    }

    /**
     * Ticks are skipped while suspended, but the sampling period is marked open, and resume closes
     * it before ticks continue.
     */
    public void suspend() {
        this.suspendFlag.set(true);
        this.start();
    }

    public void resume() {
        this.reset();
        this.suspendFlag.set(false);
    }

    public boolean hasDropped() {
        return this.qualityTracker.hasDropped();
    }

    /**
     * If stop reports that the sampler was already stopped, nothing is offered. Otherwise the
     * pending snapshot is offered and a final fresh snapshot is passed through put rather than
     * offer. Because stop comes before the permit, a tick already holding the permit sees the stop
     * after its capture and drops that sample.
     */
    public void flushNow() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(STRINGS[23], this));
        }
        this.start();
        CallGraphReporter callGraph = this.callGraph;
        if (callGraph == null || this.isClosed()) return;
        if (!this.stop()) {
            if (!this.debugEnabled) return;
            LOG.debug(String.format(STRINGS[20], this));
            return;
        }
        if (this.debugEnabled) {
            LOG.debug(String.format(STRINGS[21], this));
        }
        if (this.acquirePermit()) {
            try {
                if (this.pendingSnapshot != null) {
                    callGraph.offer(this.pendingSnapshot);
                    this.pendingSnapshot = null;
                    if (this.debugEnabled) {
                        LOG.debug(String.format(STRINGS[22], this));
                    }
                }
                callGraph.put(this.createSnapshot());
                if (this.debugEnabled) {
                    LOG.debug(String.format(STRINGS[19], this));
                }
            } finally {
                this.release();
            }
        }
    }

    /**
     * The final hand-off: a closed sampler only logs a warning; a running one is flushed with
     * flushNow first.
     */
    public void submit(Snapshot outputSnapshot) {
        if (this.debugEnabled) {
            LOG.debug(String.format(STRINGS[38], this));
        }
        if (this.isClosed()) {
            LOG.warn(STRINGS[34] + StringUtils.defaultIfEmpty(this.context.getName(), "") + STRINGS[27]);
            return;
        }
        flushCheck:
        {
            if (!this.isStopped()) {
                if (this.debugEnabled) {
                    LOG.debug(String.format(STRINGS[25], this));
                }
                this.flushNow();
                if (!AgentFlags.controlFlag) break flushCheck;
            }
            if (this.debugEnabled) {
                LOG.debug(String.format(STRINGS[39], this));
            }
        }
        try {
            // A policy that rejects the output snapshot's id and time taken marks its call graph
            // as discarded.
            outputSnapshot.setCallGraphDiscarded(!outputSnapshot.getCallGraphPolicy().accepts(outputSnapshot.getId(), outputSnapshot.getTimeTaken()));
            this.callGraph.stop();
        } finally {
            if (this.debugEnabled) {
                LOG.debug(this.context.getLogPrefix() + STRINGS[36] + outputSnapshot.getId() + STRINGS[40] + this.callTimeStats + STRINGS[28] + STRINGS[31] + this.wallTimeStats + STRINGS[37] + this.initialInterval + STRINGS[30] + this.interval + STRINGS[28] + (this.adaptive ? STRINGS[33] : STRINGS[35]) + STRINGS[29] + (this.enabled ? STRINGS[26] : STRINGS[32]));
            }
            // The reference is dropped in finally, so even if the policy check or stop throws,
            // later calls find no reporter and return early.
            this.callGraph = null;
        }
    }

    // Doubles the base interval until the accumulated sampling time covers maxInterval.
    private static int computeInterval(int maxInterval, int baseInterval) {
        int pollInterval = SnapshotService.pollInterval;
        int interval = baseInterval;
        int nextTotal = interval * pollInterval;
        // Example with base 10 and pollInterval 5, for maxInterval 120 while
        // AgentFlags.controlFlag is false: the total is 50, then 20 is tried and the total becomes
        // 150, so 20 is returned.
        while (maxInterval > nextTotal) {
            interval *= 2;
            nextTotal += interval * pollInterval;
            if (AgentFlags.controlFlag) break;
        }
        return interval;
    }

    /**
     * Always reports itself as active.
     */
    public boolean isActive() {
        return true;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder(this.toString());
        if (this.runStartMillis > 0L) {
            // Whole seconds since the latest tick, using integer division, so 2500 ms shows as 2.
            sb.append(String.format(STRINGS[7], (Clock.now() - this.runStartMillis) / 1000L));
        }
        // The extra text marks a sampler that has no scheduled task, for example one driven by the
        // shared registry or already stopped.
        if (this.scheduledTask == null) {
            sb.append(STRINGS[8]);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Combines Object's identity string, createdId and the reporter, with fallback text once
        // the reporter is gone.
        return String.format(STRINGS[44], super.toString(), this.createdId, this.callGraph != null ? this.callGraph.toString() : STRINGS[45]);
    }

    public QualityTracker getQualityTracker() {
        return this.qualityTracker;
    }

    public Snapshot getContext() {
        return this.context;
    }

    private boolean acquirePermit() {
        return this.acquire(PERMIT_WAIT_MICROS);
    }

    /**
     * A positive wait uses tryAcquire with that limit, while zero or a negative value waits
     * without limit. An interruption is logged and leads to false, and every failure is logged as
     * a warning.
     */
    boolean acquire(long maxWait_uSecs) {
        boolean acquired = false;
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(STRINGS[11], this));
        }
        try {
            if (maxWait_uSecs > 0L) {
                acquired = this.permit.tryAcquire(maxWait_uSecs, TimeUnit.MICROSECONDS);
                if (AgentFlags.controlFlag) {
                    this.permit.acquire();
                    acquired = true;
                }
            } else {
                this.permit.acquire();
                acquired = true;
            }
        } catch (InterruptedException ex) {
            LOG.error(String.format(STRINGS[9], ex), ex);
        }
        if (!acquired) {
            LOG.warn(String.format(STRINGS[12], this));
            if (!AgentFlags.controlFlag) return acquired;
        }
        if (!LOG.isTraceEnabled()) return acquired;
        LOG.trace(String.format(STRINGS[10], this));
        return acquired;
    }

    /**
     * Each successful acquirePermit in this class is paired with a release in a finally block.
     */
    void release() {
        this.permit.release();
        if (!LOG.isTraceEnabled()) return;
        LOG.trace(String.format(STRINGS[6], this));
    }

    public Snapshot.CpuTimeCapture getCpuTimeCapture() {
        return this.cpuTimeCapture;
    }

    static Logger getLogger() {
        return LOG;
    }

    /**
     * Turns the input into a char array that xorToString changes in place; a one-character input
     * is also XORed once here.
     */
    private static char[] xorChars(String varName) {
        char[] chars = varName.toCharArray();
        if (chars.length == 1) {
            char[] cArray = chars;
            cArray[0] = (char) (cArray[0] ^ 63);
        }
        return chars;
    }

    // Decodes a string with a five-character rotating XOR key.
    private static String xorToString(char[] inChars) {
        int length = inChars.length;
        int i = 0;
        while (length > i) {
            // The key value is picked by position modulo 5, so positions 0 and 5 use the same
            // value.
            inChars[i] = (char) (inChars[i] ^ (char) (switch (i % 5) {
                case 0 -> 90;
                case 1 -> 80;
                case 2 -> 11;
                case 3 -> 94;
                default -> 63;
            }));
            length = inChars.length;
            ++i;
        }
        // Interning makes equal texts share one String instance.
        return new String(inChars).intern();
    }

    /**
     * How well a sampler kept up: the samples taken, the samples dropped and why, and the sampling interval
     * in force (and whether sampling was on) when it last changed.
     */
    public static final class QualityTracker {

        /**
         * Each value names the gate that dropped a sample: the reporter being full, the snapshot
         * limiter refusing, or the sampler having been stopped.
         */
        public enum SnapshotDropReason {
            CALLGRAPH_GEN_LIMIT, SNAPSHOT_COUNT_TRACKER_LIMIT, SNAPSHOT_STOPPED
        }

        /**
         * Only reasons that have occurred get a key, so hasDropped turns true after the first drop
         * and stays true until refresh.
         */
        private final java.util.EnumMap<SnapshotDropReason, Integer> drops =
                new java.util.EnumMap<SnapshotDropReason, Integer>(SnapshotDropReason.class);
        private int samples;
        private int interval;
        private boolean sampling;

        /**
         * The methods are synchronized because run ticks and the capture paths may update the
         * tracker from different threads.
         */
        public synchronized void recordSample() {
            samples++;
        }

        public synchronized void recordDrop(SnapshotDropReason reason) {
            Integer n = drops.get(reason);
            drops.put(reason, n == null ? 1 : n + 1);
        }

        /**
         * Records the period last put into force and whether sampling was on at that moment; the
         * sample counts are left as they are.
         */
        public synchronized void recordInterval(int interval, boolean sampling) {
            this.interval = interval;
            this.sampling = sampling;
        }

        public synchronized boolean hasDropped() {
            return !drops.isEmpty();
        }

        /** A new sampling period: the counts start again. */
        public synchronized void refresh() {
            samples = 0;
            drops.clear();
        }

        /** Sampling was switched off: it is no longer on at the last interval. */
        public synchronized void onReset() {
            sampling = false;
        }

        /**
         * Example output: "12 samples every 40 ms (off), dropped {CALLGRAPH_GEN_LIMIT=2}", where
         * the map text comes from the EnumMap's toString.
         */
        public synchronized String toString() {
            return samples + " samples every " + interval + " ms" + (sampling ? "" : " (off)") + ", dropped " + drops;
        }
    }
}
