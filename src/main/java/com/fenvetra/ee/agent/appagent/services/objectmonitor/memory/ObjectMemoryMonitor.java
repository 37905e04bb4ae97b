/*
 * Owns the lifecycle of four collection-monitoring workers: a CollectionTracker used as the
 * sampler, a MemoryMonitor collector, a CollectionChecker and a CollectionFlusher. start() marks
 * the monitor active, reports the limits as an event, clamps the capacity and then builds the
 * workers in a fixed order, because the collector and checker are constructed with the sampler,
 * and the collector, checker and flusher all receive this object. Record batches enter through
 * queueBatch() and leave through drainBatches(), both synchronized on this instance. stop(),
 * flushReport() and resume() wind the workers down, and isHealthy() reports whether an active
 * monitor's workers have all finished or gone idle.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorAgentConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionChecker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionFlusher;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionRecord;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionLimits;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class ObjectMemoryMonitor {
    private static final Logger log;
    private static final String[] strings = {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};

    static {
        log = Logger.getLogger(decodeString(toXorChars("")));
    }

    private MemoryMonitor collector;
    private CollectionTracker sampler;
    private CollectionChecker checker;
    private CollectionFlusher flusher;
    /**
     * Volatile so that isActive() and isHealthy() on other threads see the writes from start() and
     * stop() without taking a lock.
     */
    private volatile boolean active = false;
    private final ObjectMonitorAgentConfig agentConfig;

    /**
     * Capped at 500 entries by BoundedList; it is touched only inside the two synchronized methods
     * below.
     */
    private final ArrayList<ArrayList<CollectionRecord>> pendingBatches = new BoundedList(500, strings[18], strings[17]);
    private int capacity;
    private int interval;

    public ObjectMemoryMonitor(ObjectMonitorAgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }

    public synchronized void queueBatch(ArrayList<CollectionRecord> batch) {
        pendingBatches.add(batch);
    }

    /**
     * Copies every pending batch into the caller's list and empties the queue under one lock, so a
     * batch queued concurrently ends up in either this drain or the next.
     */
    public synchronized void drainBatches(ArrayList<ArrayList<CollectionRecord>> batch) {
        batch.addAll(pendingBatches);
        pendingBatches.clear();
    }

    public CollectionTracker getSampler() {
        return sampler;
    }

    public MemoryMonitor getCollector() {
        return collector;
    }

    /**
     * True when no checker exists yet or it reports idle; this is the same test as
     * isCheckerIdle().
     */
    public boolean isCheckerReady() {
        return checker == null || checker.isIdle();
    }

    public int getCapacity() {
        return capacity;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean activeVal) {
        this.active = activeVal;
    }

    /**
     * Creates and starts the sampler, collector, checker and flusher.
     */
    public void start(int capacity, int interval, boolean monitorActive) {
        // Set before any worker exists, so a concurrent isHealthy() may see active with null
        // workers, which its helpers count as ready.
        active = true;

        StringBuilder builder = new StringBuilder();
        // The message shows the capacity as requested, before applyCapacity clamps it, together
        // with the static limits of the collections MemoryMonitor.
        builder.append(strings[6]).append(capacity).append(strings[4]).append(interval).append(strings[7]).append(com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.itemLimit).append(strings[5]).append(com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.maxSizeBytes).append("");

        String message = builder.toString();

        log.info(message);
        sendEvent(message);

        // Must run before the workers are created, because the sampler reads the capacity and
        // interval fields and the flusher reads the interval.
        applyCapacity(capacity, interval);

        // The sampler comes first because the collector and checker are constructed with it.
        createSampler();
        createCollector(monitorActive);
        createChecker();
        createFlusher();
    }

    /**
     * Stops the collector, sampler, checker and flusher.
     */
    public void stop() {
        // A Throwable from any step ends the sequence silently, so the workers after that step are
        // not stopped.
        try {
            setActive(false);
            stopCollector();
            stopSampler();
            stopChecker();
            stopFlusher();
        } catch (Throwable t) {
        }
    }


    public boolean isHealthy() {
        // An inactive monitor counts as healthy; otherwise each worker must be either absent or
        // finished or idle.
        return !active || (isCollectorReady() && isCheckerIdle() && isFlusherReady());
    }

    public void flushReport() {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[14])
                .append(ObjectMemoryMonitor2.defaultMaxObjectsTotal)
                .append(strings[13]);
        String message = builder.toString();

        // Unlike the stop helpers, these calls do not check for null, so flushReport() requires
        // start() to have run first.
        collector.finish(message);
        checker.finish(message);
        sampler.close();
        flusher.finish(message);
    }

    private boolean isCollectorReady() {
        return collector == null || collector.isFinished();
    }

    private boolean isCheckerIdle() {
        return checker == null || checker.isIdle();
    }

    private boolean isFlusherReady() {
        return flusher == null || flusher.isIdle();
    }

    private void stopSampler() {
        if (sampler != null) {
            sampler.close();
        }
    }

    private void stopCollector() {
        if (collector != null) {
            collector.finish((String) null);
        }
    }

    private void stopChecker() {
        if (checker != null) {
            checker.finish(null);
        }
    }

    private void stopFlusher() {
        if (flusher != null) {
            flusher.finish(null);
        }
    }

    // Caps the capacity at the tracker's maximum.
    private void applyCapacity(int capacity, int interval) {
        // Example: when the limit is 1000 and 5000 is requested, capacity becomes 1000, and when
        // AgentFlags.controlCounter is 0 the method returns here with that clamped value.
        if (capacity > CollectionLimits.maxCapacity) {
            this.capacity = CollectionLimits.maxCapacity;
            log.warn(strings[8] + capacity + strings[9] + CollectionLimits.maxCapacity + strings[12] + strings[11] + CollectionLimits.maxCapacity + strings[10]);
            this.interval = interval;
            if (AgentFlags.controlCounter == 0) {
                return;
            }
        }
        this.capacity = capacity;
        this.interval = interval;
    }

    private void createSampler() {
        // Built with the shared agent scheduler and with the capacity and interval stored by
        // applyCapacity.
        sampler = new CollectionTracker(30, 60, capacity,
                interval, AgentConfiguration.getScheduler(), Logger.getLogger(strings[0]));
        log.info(strings[1]);
    }

    private void createCollector(boolean flag) {
        collector = new MemoryMonitor(Logger.getLogger(strings[15]), this, sampler);
        // The monitorActive argument from start() is passed through unchanged.
        collector.start(flag);
    }

    private void createChecker() {
        checker = new CollectionChecker(sampler, Logger.getLogger(strings[2]), this);
        checker.start();
    }

    private void createFlusher() {
        flusher = new CollectionFlusher(Logger.getLogger(strings[3]), this);
        // Only the flusher is started with the interval.
        flusher.start(interval);
    }

    /**
     * If resuming, we have to ensure that all old data is cleared.
     */
    public void resume() {
        // Only a collector or checker that is still busy is finished, while the sampler is always
        // closed. No worker is recreated here, and the agent config's onResume hook runs last.
        if (!isCollectorReady()) {
            stopCollector();
        }
        if (!isCheckerIdle()) {
            stopChecker();
        }
        stopSampler();
        agentConfig.onResume();
    }

    /**
     * Produces the same INFO, MEMORY-typed event shape as the controller, but publishes through
     * the global event service from ObjectMonitorService.
     */
    public void sendEvent(String message) {
        AgentEventData ed = new AgentEventData(System.currentTimeMillis(),
                NotificationSeverity.INFO,
                EventType.MEMORY,
                Collections.<String, String>emptyMap(),
                message);
        ed.setSubType(strings[16]);
        ObjectMonitorService.getEventService().publishEvent(ed);
    }
    private static char[] toXorChars(String plaintext)
    {
    char[] chars = plaintext.toCharArray();
    if (chars.length == 1) {
        chars[0] = (char) (chars[0] ^ 88);
    }
    return chars;
    }
    /**
     * XORs each character in place with an operand that cycles every five positions and returns
     * the interned string.
     */
    private static String decodeString(char[] obfchars)
    {
        for (int i = 0, len = obfchars.length; i < len; i++)  {
            switch (i % 5) {
            case 0: obfchars[i] = (char) (obfchars[i] ^ 1); break;
            case 1: obfchars[i] = (char) (obfchars[i] ^ 20); break;
            case 2: obfchars[i] = (char) (obfchars[i] ^ 85); break;
            case 3: obfchars[i] = (char) (obfchars[i] ^ 73); break;
            default: obfchars[i] = (char) (obfchars[i] ^ 88); break;
            }
        }
        return (new String(obfchars)).intern();
    }
}
