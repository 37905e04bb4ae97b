/*
 * Collects tracked objects into a replaceable TrackerState and queues CollectionEntry results in a
 * pending list that callers take out with drain(). The constructor schedules four tasks on the
 * given scheduler, two repeating and two one-shot, each handed this tracker. reset() starts a
 * fresh state; close() cancels the repeating tasks and marks the tracker stopped and finished,
 * after which track and reset do nothing. The instance methods clear and read entries and pending
 * only while holding that list's own monitor.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class CollectionTracker {
    
    /**
     * Holds the live TrackerState that track() records into; reset swaps in a new one and close
     * sets it to null.
     */
    private final AtomicReference<TrackerState> stateRef;
    private final List<TrackerState> entries;
    private final SampleTask sampleTask;
    private final ScheduledTask sampleHandle;
    private final ExpiryTask expiryTask;
    private final ScheduledTask expiryHandle;
    
    private static final int defaultSampleSize = 30;
    private static final int defaultMaxEntries = 30;
    private static final int defaultFlushPeriod = 30;
    private static final int defaultBatchSize = 30;
    
    private final int sampleIntervalSec;
    private final int sampleWindowSec;
    private final int expiryMinutes;
    private final int retentionMinutes;
    
    private final LinkedList<CollectionEntry> pending;
    private volatile boolean started;
    private volatile boolean finished;
    private volatile boolean running;
    private volatile boolean stopped;
    private final Logger logger;
    private volatile int sampleCount;
    private volatile int expiryCount;
    
    private static final String[] strings = new String[] {
        xorDecode("".toCharArray()),
        xorDecode("".toCharArray()),
        xorDecode("".toCharArray()),
        xorDecode("".toCharArray()),
        xorDecode("".toCharArray())
    };
    
    /**
     * The four defaults are all 30, so the sampler runs every 30 seconds and the one-shot tasks
     * fire after 30 and 60 minutes.
     */
    public CollectionTracker() {
        this(
            defaultSampleSize,
            defaultMaxEntries,
            defaultFlushPeriod,
            defaultBatchSize,
            AgentConfiguration.getScheduler(),
            Logger.getLogger( strings[2] )
        );
    }
    
    public CollectionTracker(int sampleIntervalSec, int sampleWindowSec, int expiryMinutes, int retentionMinutes, EnvironmentInfo env, Logger logger) {
        boolean branch = AgentFlags.branchFlag;
        started = finished = running = stopped = false;
        sampleCount = expiryCount = 0;
        this.sampleIntervalSec = sampleIntervalSec;
        this.sampleWindowSec = sampleWindowSec;
        this.expiryMinutes = expiryMinutes;
        this.retentionMinutes = retentionMinutes;
        this.logger = logger;
        stateRef = new AtomicReference(new TrackerState(this));
        entries = new BoundedList(500, strings[0], strings[1]);
        sampleTask = new SampleTask(this, null);
        // First sample after sampleIntervalSec seconds, then every sampleIntervalSec seconds; the
        // handle is kept so close() can cancel it.
        sampleHandle = env.scheduleAtFixedRate(sampleTask, this.sampleIntervalSec, this.sampleIntervalSec, AgentTimeUnit.SECONDS);
        // One-shot run after expiryMinutes converted to seconds; its handle is not kept, so
        // close() does not cancel it.
        env.schedule(new ExpiryCheckTask(this), this.expiryMinutes * 60, AgentTimeUnit.SECONDS);
        expiryTask = new ExpiryTask(this, null);
        // Starts 5 seconds after the first sample (35 s with defaults) and repeats every
        // sampleWindowSec seconds.
        expiryHandle = env.scheduleAtFixedRate(expiryTask, this.sampleIntervalSec + 5, this.sampleWindowSec, AgentTimeUnit.SECONDS);
        // One-shot after the combined minutes, e.g. (30 + 30) * 60 = 3600 seconds; like the expiry
        // check, its handle is dropped.
        env.schedule(new RetentionTask(this), (this.expiryMinutes + this.retentionMinutes) * 60, AgentTimeUnit.SECONDS);
        pending = new LinkedList();
        // When branchFlag was set on entry, each construction flips the shared
        // AgentFlags.toggleFlag once.
        if (branch) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }
    
    public void track(Object value) {
        // A closed tracker ignores values; stateRef is null by then, so this check has to come
        // before the get().
        if (stopped) return;
        stateRef.get().record(value);
    }
    
    /** Starts over: a new capture window, no watched or queued collections. */
    public void reset() {
        if (stopped) return;
        stateRef.set(new TrackerState(this));
        synchronized (entries) {
            entries.clear();
        }
        synchronized (pending) {
            pending.clear();
        }
        // Clears started, which only setStarted turns back on.
        started = false;
    }

    public CollectionEntry[] drain() {
        synchronized (pending) {
            if (logger.isDebugEnabled()) {
                logger.debug(new Date() + strings[3] + pending.size() + strings[4]);
            }
            // The copy and clear happen under one lock, so each queued entry is returned by
            // exactly one drain call; an empty queue gives a zero-length array.
            CollectionEntry[] batch = pending.toArray(new CollectionEntry[pending.size()]);
            pending.clear();
            return batch;
        }
    }
    
    public boolean isDrained() {
        synchronized (pending) {
            // False while anything is queued, and also false until finished is set by close() or
            // setFinished.
            return pending.isEmpty() && finished;
        }
    }
    
    public void close() {
        stateRef.set(null);
        synchronized (entries) {
            entries.clear();
        }
        // cancel(true) on both repeating handles; the one-shot expiry check and retention tasks
        // keep their schedule.
        sampleHandle.cancel(true);
        expiryHandle.cancel(true);
        synchronized (pending) {
            pending.clear();
        }
        // Setting both flags makes track and reset no-ops from now on.
        finished = stopped = true;
    }
    
    /**
     * Package-private static accessors give other classes in this package, such as the tasks
     * constructed with this tracker, access to its private fields; each setter returns the value
     * it stored.
     */
    static boolean setRunning(CollectionTracker tracker, boolean flag) {
        return tracker.running = flag;
    }
    
    static boolean setStarted(CollectionTracker tracker, boolean flag) {
        return tracker.started = flag;
    }
    
    static int getSampleIntervalSec(CollectionTracker tracker) {
        return tracker.sampleIntervalSec;
    }
    
    /**
     * Pre-increment: with sampleCount 0 this returns 1 and leaves 1.
     */
    static int incrementSampleCount(CollectionTracker tracker) {
        return ++tracker.sampleCount;
    }
    
    static Logger getLogger(CollectionTracker tracker) {
        return tracker.logger;
    }
    
    static int nextExpiryCount(CollectionTracker tracker) {
        // Post-increment, unlike incrementSampleCount: with expiryCount 0 this returns 0 and
        // leaves 1.
        return tracker.expiryCount++;
    }
    
    static int getExpiryCount(CollectionTracker tracker) {
        return tracker.expiryCount;
    }
    
    static int getRetentionMinutes(CollectionTracker tracker) {
        return tracker.retentionMinutes;
    }
    
    static LinkedList getPending(CollectionTracker tracker) {
        return tracker.pending;
    }
    
    static boolean isRunning(CollectionTracker tracker) {
        return tracker.running;
    }
    
    static boolean setStopped(CollectionTracker tracker, boolean flag) {
        return tracker.stopped = flag;
    }
    
    static AtomicReference getStateRef(CollectionTracker tracker) {
        return tracker.stateRef;
    }
    
    static List getEntries(CollectionTracker tracker) {
        return tracker.entries;
    }
    
    static ScheduledTask getSampleHandle(CollectionTracker tracker) {
        return tracker.sampleHandle;
    }
    
    static boolean isStarted(CollectionTracker tracker) {
        return tracker.started;
    }
    
    static boolean setFinished(CollectionTracker tracker, boolean flag) {
        return tracker.finished = flag;
    }
    
    static ScheduledTask getExpiryHandle(CollectionTracker tracker) {
        return tracker.expiryHandle;
    }
    
    private static String xorDecode(char[] encoded) {
        // XORs each char in place with this class's five-char key at index i modulo 5 and interns
        // the result.
        char[] key = new char[]{79, 66, 61, 42, 71};
        for (int i = 0, j = encoded.length; i < j; i++) {
            encoded[i] = (char) (encoded[i] ^ key[i % key.length]);
        }
        return new String(encoded).intern();
    }
}
