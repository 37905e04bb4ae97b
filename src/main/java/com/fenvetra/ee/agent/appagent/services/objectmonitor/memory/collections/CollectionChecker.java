/*
 * Scheduled at a fixed 60-second rate by start(). Each run drains the collections the tracker
 * flagged and skips those that are gone or already in CollectionRegistry. It builds a
 * CollectionRecord with a measured deep size for each remaining one and hands the list to the
 * capture in one queueBatch call. finish cancels the schedule; isIdle reports whether a run is in
 * progress.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.memory.ObjectSizeCalculator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.util.ArrayList;

/**
 * Takes the collections a tracker flagged as growing (CollectionTracker.drain) every minute, measures the deep size
 * of each one not reported yet (up to MemoryMonitor.countLimit objects and maxSizeBytes bytes) and queues them as a
 * batch of records with the capture (ObjectMemoryMonitor.queueBatch), for the flusher to report.
 */
public class CollectionChecker implements Task {

    /**
     * Used as both the initial delay and the period: the first check runs 60 s after start(), then
     * every 60 s.
     */
    private static final int PERIOD_SECONDS = 60;

    private final CollectionTracker sampler;
    private final Logger logger;
    private final ObjectMemoryMonitor capture;
    /**
     * Written by start() and read by finish(), which may run on a different thread.
     */
    private volatile ScheduledTask handle;
    private volatile boolean running;

    public CollectionChecker(CollectionTracker sampler, Logger logger, ObjectMemoryMonitor capture) {
        this.sampler = sampler;
        this.logger = logger;
        this.capture = capture;
    }

    public void start() {
        handle = AgentConfiguration.getScheduler().scheduleAtFixedRate(this, PERIOD_SECONDS, PERIOD_SECONDS,
                AgentTimeUnit.SECONDS);
    }

    public void run() {
        // Cleared in the finally block, so isIdle becomes true again even when a run throws.
        running = true;
        try {
            CollectionEntry[] flagged = sampler.drain();
            // Sized for the case where every flagged entry is reported.
            ArrayList<CollectionRecord> batch = new ArrayList<CollectionRecord>(flagged.length);
            for (CollectionEntry entry : flagged) {
                Object collection = entry.getCollection();
                // A cleared weak reference gives null and is skipped. Registering before measuring
                // means a collection is measured and reported at most once until the registry is
                // cleared.
                if (collection != null && CollectionRegistry.getInstance().register(collection)) {
                    batch.add(new CollectionRecord(entry, deepSize(collection)));
                }
            }
            // Runs that find nothing queue nothing and log nothing.
            if (!batch.isEmpty()) {
                capture.queueBatch(batch);
                logger.info(batch.size() + " growing collections queued");
            }
        } finally {
            running = false;
        }
    }

    private static long deepSize(Object collection) {
        // Without a calculator the deep size is -1, which CollectionRecord.toString leaves out.
        if (MemoryMonitor.memoryCalculator == null) {
            return -1L;
        }
        ObjectSizeCalculator calculator = MemoryMonitor.memoryCalculator.createCalculator();
        // The object-count limit is countLimit times 1000, e.g. 50 gives 50,000. Both limits are
        // set on a fresh calculator for each collection, so nothing carries over between
        // measurements.
        calculator.setTrackingLimit(MemoryMonitor.countLimit * 1000);
        calculator.setSizeLimit(MemoryMonitor.maxSizeBytes);
        return calculator.measure(collection);
    }

    public boolean isIdle() {
        return !running;
    }

    public void finish(String message) {
        // A null handle means start() was never called; then only the message is logged.
        if (handle != null) {
            handle.cancel(false);
        }
        if (message != null) {
            logger.info(message);
        }
    }
}
