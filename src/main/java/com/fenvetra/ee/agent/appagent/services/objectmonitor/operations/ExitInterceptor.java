/*
 * Hooks around the object store's size measures, kept in two concurrent maps keyed by object id.
 * One holds each scan's start time in nanoseconds, from begin until end; the other holds each
 * collection's last element count. A scan must be begun before it is ended for its duration to be
 * logged.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.util.memory.ObjectSizeCalculator;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the object store's memory scans (MemoryScanTask) do around each measure: a scan visits at most
 * ObjectOperations.limit objects, its duration is logged at debug level, and a collection is measured in depth
 * only when its element count changed since its last scan.
 */
public class ExitInterceptor {

    private static final Logger log = Logger.getLogger(ExitInterceptor.class.getName());

    private final Map<Long, Integer> lastSizes = new ConcurrentHashMap<Long, Integer>();
    private final Map<Long, Long> started = new ConcurrentHashMap<Long, Long>();

    public void beginMemoryScan(long id, ObjectSizeCalculator calculator) {
        // The calculator's tracking limit is read from ObjectOperations.limit at each scan, so a
        // changed limit applies to the next scan.
        calculator.setTrackingLimit(ObjectOperations.limit);
        started.put(id, System.nanoTime());
    }

    public void endMemoryScan(long id, long size, ObjectSizeCalculator calculator) {
        Long start = started.remove(id);
        if (start != null && log.isDebugEnabled()) {
            // Nanoseconds are divided by 1,000,000 to log whole milliseconds.
            log.debug("object " + id + ": " + size + " bytes, measured in " + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }

    /** Whether the collection's element count changed since its last scan, so that it is measured again. */
    public boolean beginCollectionScan(long id, int elements, ObjectSizeCalculator calculator) {
        // The new count is stored before the comparison, so the next call always compares against
        // this scan's count.
        Integer last = lastSizes.put(id, elements);
        // A first scan, with no stored count, is always measured; for example, counts 5 then 5
        // skip the second scan, while 5 then 6 measure it.
        if (last != null && last == elements) {
            return false;
        }
        beginMemoryScan(id, calculator);
        return true;
    }

    public void endCollectionScan(long id, ObjectSizeCalculator calculator) {
        // A collection scan's start is dropped without any duration being logged.
        started.remove(id);
    }
}
