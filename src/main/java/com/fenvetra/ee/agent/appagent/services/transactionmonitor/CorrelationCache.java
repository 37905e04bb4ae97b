/*
 * Maps each name to the CRC-32 of its UTF-8 bytes, kept in a concurrent map of at most MAX_ENTRIES
 * names. Past that limit, lookup still computes and returns the id but does not store it, and
 * counts an overflow instead. The first overflow schedules a repeating OverflowWarningTask. The
 * package-level static accessors give package code access to the counter, the cache's name and the
 * logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * The correlation ids of names (transaction names, naming rules, correlation strings): the CRC-32 of the name,
 * computed once and kept. Names past the cache's capacity are counted as overflows; from the first one on, an
 * {@link OverflowWarningTask} reports the count of each minute as an agent event.
 */
public class CorrelationCache {

    /**
     * Once the map holds this many names, new names are returned but not stored.
     */
    private static final int MAX_ENTRIES = 10000;
    private static final long WARNING_PERIOD_SECONDS = 60L;
    private static final Logger logger = Logger.getLogger(CorrelationCache.class.getName());

    private final ConcurrentHashMap<String, Long> ids = new ConcurrentHashMap<String, Long>();
    private final AtomicInteger overflowCount = new AtomicInteger();
    private final String name = getClass().getSimpleName();
    /**
     * Set once under the lock and never cleared here, so the warning task is scheduled at most
     * once per cache.
     */
    private volatile boolean warningScheduled;

    /** The id of the name, or null for no name. */
    public Long lookup(String name) {
        if (name == null) {
            return null;
        }
        Long id = ids.get(name);
        if (id == null) {
            CRC32 crc = new CRC32();
            crc.update(name.getBytes(StandardCharsets.UTF_8));
            // A CRC-32 value lies in 0 to 4294967295, so the id is never negative, and the same
            // name always gives the same id whether it was cached or not.
            id = Long.valueOf(crc.getValue());
            // A name that did not fit is recomputed on every lookup, and each such lookup counts
            // once, so one uncached name looked up three times adds three overflows.
            if (ids.size() < MAX_ENTRIES) {
                ids.put(name, id);
            } else {
                onOverflow();
            }
        }
        return id;
    }

    private void onOverflow() {
        overflowCount.incrementAndGet();
        // Double-checked with the volatile flag, so however many threads overflow together only
        // one task is scheduled; it first runs 60 seconds after the first overflow and then every
        // 60 seconds.
        if (!warningScheduled) {
            synchronized (this) {
                if (!warningScheduled) {
                    warningScheduled = true;
                    AgentConfiguration.getScheduler().scheduleAtFixedRate(new OverflowWarningTask(this, this),
                            WARNING_PERIOD_SECONDS, WARNING_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
                }
            }
        }
    }

    static int getCounter(CorrelationCache cache) {
        return cache.overflowCount.get();
    }

    static void setCounter(CorrelationCache cache, int count) {
        cache.overflowCount.set(count);
    }

    static String getName(CorrelationCache cache) {
        return cache.name;
    }

    static Logger getLogger() {
        return logger;
    }
}
