/*
 * Base class for call-stack sampling monitors. It owns a SnapshotTrigger collector, a sampler task
 * and a flush task; start() schedules both tasks through EnvironmentInfo, and stop() cancels them.
 * recordSnapshot, completeSnapshot and canSnapshot convert a transaction context into calls to
 * abstract start, stop and shouldSnapshot hooks, passing !isInProgress() as newRequest. A depth
 * counter, compared with SnapshotService.sampleRate in hasCapacity, is cleared together with the
 * collector by flush and onReset before the subclass hooks run.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCallStackSampler
        implements CallStackMonitor2 {
    private static Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * Flush period in minutes. With 15, start() schedules the flush task every 15 * 60 = 900
     * seconds.
     */
    private static int periodMinutes = 15;

    /**
     * Starts at 0 and is kept non-negative by setDepth.
     */
    private final Counter depthCounter = new SimpleCounter(0);
    protected final EnvironmentInfo scheduler;
    protected final CommonServices services;
    private final SnapshotTrigger collector;
    private final CallStackSamplerTask samplerTask;
    private final CallStackFlushTask flushTask;
    /**
     * Holds every handle that schedule() returns, so stop() can cancel them.
     */
    private final List<ScheduledTask> scheduled = new ArrayList();
    private final Flag suspended = new Flag();
    private static final String[] strings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    public AbstractCallStackSampler(EnvironmentInfo scheduler, CommonServices services) {
        // The collector must exist before the flush task, because CallStackFlushTask takes it as
        // its constructor argument.
        this.collector = new SnapshotTrigger(services, this);
        this.samplerTask = new CallStackSamplerTask(this);
        this.flushTask = new CallStackFlushTask(this.collector);
        this.scheduler = scheduler;
        this.services = services;
    }

    /**
     * Each call adds new schedules on top of any already in the list, without checking for
     * existing ones. The sampler runs every 60 seconds.
     */
    public synchronized void start() {
        schedule(this.samplerTask, 60L, AgentTimeUnit.SECONDS);
        schedule(this.flushTask, periodMinutes * 60, AgentTimeUnit.SECONDS);
    }

    public synchronized void stop() {
        boolean skipRest = AgentFlags.skipRest;
        for (ScheduledTask task : this.scheduled) {
            // The true argument asks the scheduler to cancel the task even if it is running now.
            task.cancel(true);
            if (skipRest) {
                break;
            }
        }
        // Clearing the list lets a later start() begin with no stale handles.
        this.scheduled.clear();
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[3] + ReflectionUtil.getClassName(getClass()));
        }
    }

    public final void recordSnapshot(TransactionContext5 context) {
        start(!context.isInProgress(), context.isMarkerActive());
    }

    public final void completeSnapshot(TransactionContext5 context) {
        stop(!context.isInProgress());
    }

    public abstract void start(boolean newRequest, boolean marked);

    public abstract void stop(boolean newRequest);

    /**
     * Example: with sampleRate 10, depth 9 gives true and depth 10 gives false.
     */
    public boolean hasCapacity() {
        return (this.depthCounter.get() < SnapshotService.sampleRate);
    }

    /**
     * Adds a signed delta and clamps any negative result to 0. Example: depth 2 with setDepth(-5)
     * gives -3, which is reset to 0.
     */
    public void setDepth(int number) {
        if (this.depthCounter.addAndGet(number) < 0) {
            this.depthCounter.set(0);
        }
    }

    /**
     * A suspended monitor refuses immediately without touching the collector. Otherwise each
     * refusal from shouldSnapshot increments the collector before returning.
     */
    public final boolean canSnapshot(TransactionContext5 context) {
        if (this.suspended.get()) {
            LOG.debug(strings[1]);
            return false;
        }

        boolean result = shouldSnapshot(!context.isInProgress(), context.isMarkerActive(), context);
        if (!result) {
            this.collector.increment();

            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[0] + this);
            }
        }

        return result;
    }

    public void setEnabled(boolean enabled) {
        // Stores the inverse of enabled, so setEnabled(false) suspends snapshot checks in
        // canSnapshot.
        this.suspended.set(!enabled);
        LOG.debug(strings[2]);
    }

    public abstract boolean shouldSnapshot(boolean newRequest, boolean marked, TransactionContext5 context);

    public abstract boolean isActive();

    /**
     * Clears the collector's reported state and zeroes the depth before onFlush, so the subclass
     * hook sees a clean base.
     */
    public final void flush() {
        this.collector.clearReported();
        this.depthCounter.set(0);
        onFlush();
    }

    public abstract CallStackMonitor2 switchMode();

    abstract void onFlush();

    /**
     * Zeroes the depth and resets the collector first, then hands over to the subclass through
     * afterReset.
     */
    final void onReset() {
        this.depthCounter.set(0);
        this.collector.reset();
        afterReset();
    }

    abstract void afterReset();

    public int getDepth() {
        return this.depthCounter.get();
    }


    public ScheduledTask schedule(Task task, long delay, AgentTimeUnit unit) {
        // The delay serves as both the initial delay and the repeat period. The handle is recorded
        // so stop() can cancel it.
        ScheduledTask scheduled = this.scheduler.schedule(task, delay, delay, unit);
        this.scheduled.add(scheduled);
        return scheduled;
    }

    public abstract String toString();

    static int getPeriodMinutes() {
        return periodMinutes;
    }

    static Logger getLogger() {
        return LOG;
    }

    // Applies the extra XOR step used for single-character literals
    private static char[] decodeChars(String value) {
        // Only an input of exactly one character is XOR-ed with a fixed mask before decodeString
        // runs.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal in place
    private static String decodeString(char[] chars) {
        // XORs each character with one of five keys chosen by index % 5, overwriting the array,
        // then interns the resulting string.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
