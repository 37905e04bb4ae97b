/*
 * setStaticFields parses the text into class/field pairs and swaps in the new list with a single
 * volatile write, so a scheduled report run sees either the whole old list or the whole new one.
 * start schedules report every 60 seconds, the first run after 60 seconds, and stop cancels it;
 * both are synchronized, so at most one task is scheduled. Each run looks the fields up again by
 * reflection, so classes loaded later are found.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches the custom caches held in static fields: while started, it reads each field once a minute and hands its
 * value to the listener with the field's class and name. The fields are given as "class#field" entries; whatever
 * stands between two entries (a character that no class or field name holds) separates them.
 */
public class CacheMonitor {

    private static final Logger LOG = Logger.getLogger(CacheMonitor.class);
    private static final long PERIOD_SECONDS = 60L;

    private final EnvironmentInfo scheduler;
    private final MemoryObjectListener listener;
    private volatile List<String[]> fields = new ArrayList<String[]>();
    private ScheduledTask task;

    public CacheMonitor(InstrumentationContext instrumentationContext, EnvironmentInfo scheduler, MemoryObjectListener listener) {
        this.scheduler = scheduler;
        this.listener = listener;
    }

    public void setStaticFields(String staticFields) {
        List<String[]> parsed = new ArrayList<String[]>();
        // Splits on runs of characters that are not word characters, dots, dollar signs or hashes:
        // "a.B#c, d.E$F#g" yields a.B#c and d.E$F#g.
        for (String entry : staticFields.split("[^\\w.$#]+")) {
            int hash = entry.indexOf('#');
            // Keeps only entries with text on both sides of the first hash, so "#x", "a.B#" and
            // "a.B" are skipped.
            if (hash > 0 && hash < entry.length() - 1) {
                parsed.add(new String[] {entry.substring(0, hash), entry.substring(hash + 1)});
            }
        }
        this.fields = parsed;
    }

    public synchronized void start() {
        if (this.task == null) {
            this.task = this.scheduler.schedule(new Runnable() {
                public void run() {
                    report();
                }
            }, PERIOD_SECONDS, PERIOD_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (this.task != null) {
            this.task.cancel(false);
            this.task = null;
        }
    }

    void report() {
        for (String[] entry : this.fields) {
            try {
                Field field = loadClass(entry[0]).getDeclaredField(entry[1]);
                // setAccessible allows private fields to be read, and passing null as the instance
                // reads a static field.
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) {
                    this.listener.reportCacheObject(value, entry[0], entry[1]);
                }
            } catch (Throwable t) {
                // Any failure, such as a missing class or field or a non-static field, is logged
                // at debug, and the next entry is still read.
                LOG.debug("cache field " + entry[0] + '#' + entry[1] + " not read: " + t);
            }
        }
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        // Uses the thread's context loader, falling back to the system loader, and does not
        // initialize the class.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, false, loader != null ? loader : ClassLoader.getSystemClassLoader());
    }
}
