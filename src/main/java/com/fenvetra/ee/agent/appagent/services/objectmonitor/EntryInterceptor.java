/*
 * Holds one shared field monitor, an instance tracker, an instance-count manager, an age tracker
 * and the cache registry, and hands them out to the rest of the object monitor. enable() schedules
 * a task that calls FieldMonitor.readFields() every 60 seconds; that method reflects on each
 * watched static field and passes qualifying values to the object store as records, and disable()
 * cancels the task. The field monitor also schedules one-off or repeated log reports on stored
 * objects by id. Instance counts live in one static identity map shared by every InstanceTracker,
 * so clearing it through any controller clears it for all.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheInterceptorConfigurer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CachedObjectInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionType;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountManager;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object monitor's controller of what it watches in the application (ObjectMonitorService.getMonitorController):
 * the static fields whose objects are tracked (for good, or for some minutes), the live instances of the counted
 * classes (InstanceCountInterceptor), the age limits of tracked objects (ObjectMonitorTask) and the registry of
 * custom caches. While enabled, a task reads the watched fields every minute and hands their objects to the
 * object store (ObjectMemoryMonitor2), which sizes them on its scans.
 */
public class EntryInterceptor implements ObjectTrackingManager {

    private static final Logger log = Logger.getLogger(EntryInterceptor.class.getName());
    /**
     * Serves as both the first delay and the period of the field read, so the first read comes a
     * minute after enable().
     */
    private static final int READ_INTERVAL_SECONDS = 60;

    private final ObjectMemoryMonitor2 store;
    private final EnvironmentInfo scheduler;
    private final CacheInterceptorConfigurer cacheRegistry;
    private final FieldMonitor fieldMonitor;
    private final InstanceTracker instanceTracker;
    private final InstanceCountManager instanceCountManager;
    private final AgeTracker ageTracker = new AgeTracker();
    /**
     * Handle of the periodic read; null means disabled, and that null check is what makes enable()
     * and disable() idempotent.
     */
    private volatile ScheduledTask readTask;

    EntryInterceptor(ObjectMemoryMonitor2 store, EnvironmentInfo scheduler, CacheInterceptorConfigurer cacheRegistry,
                     InstrumentationContext engine) {
        this.store = store;
        this.scheduler = scheduler;
        this.cacheRegistry = cacheRegistry;
        this.fieldMonitor = new FieldMonitor(store, scheduler);
        this.instanceTracker = new InstanceTracker(engine);
        this.instanceCountManager = new InstanceCountManager(engine);
    }

    public FieldMonitor getFieldMonitor() {
        return fieldMonitor;
    }

    /** The same fields as getFieldMonitor(), watched without a size threshold. */
    public FieldMonitor getFieldWatcher() {
        // Returns the very same instance as the other two getters, so a field added through any of
        // them lands in one map under one set of limits.
        return fieldMonitor;
    }

    /** The same fields as getFieldMonitor(), watched for a number of minutes. */
    public FieldMonitor getTimedFieldMonitor() {
        return fieldMonitor;
    }

    public InstanceTracker getInstanceTracker() {
        return instanceTracker;
    }

    /** Binds and unbinds the count interceptor to the counted classes' constructors. */
    public InstanceCountManager getInstanceCountManager() {
        return instanceCountManager;
    }

    public AgeTracker getAgeTracker() {
        return ageTracker;
    }

    public CacheInterceptorConfigurer getCacheRegistry() {
        return cacheRegistry;
    }

    /**
     * Synchronized with disable() so two callers cannot both see a null handle and schedule two
     * reads; a second call while enabled does nothing.
     */
    public synchronized void enable() {
        if (readTask == null) {
            readTask = scheduler.scheduleAtFixedRate(new Task() {
                public void run() {
                    fieldMonitor.readFields();
                }
            }, READ_INTERVAL_SECONDS, READ_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void disable() {
        if (readTask != null) {
            // Passing false lets a read already running finish instead of interrupting it;
            // clearing the handle lets a later enable() schedule afresh.
            readTask.cancel(false);
            readTask = null;
        }
    }

    /** One watched static field. */
    static final class WatchedField {
        final String className;
        final String fieldName;
        /**
         * Minimum size of a map or collection for its value to be recorded; 0 records any non-null
         * value.
         */
        final int threshold;
        /**
         * End time in epoch milliseconds after which readFields drops the field; Long.MAX_VALUE
         * never expires.
         */
        final long until;

        WatchedField(String className, String fieldName, int threshold, long until) {
            this.className = className;
            this.fieldName = fieldName;
            this.threshold = threshold;
            this.until = until;
        }
    }

    /**
     * The static fields whose objects are tracked, and the reports on tracked objects (by their id in the object
     * store) scheduled by property: now, after a delay, or repeatedly, until an end time (-1: none).
     */
    public static final class FieldMonitor {
        /**
         * Keyed by "class#field", so watching the same field again replaces its entry instead of
         * adding a second one.
         */
        private final Map<String, WatchedField> fields = new ConcurrentHashMap<String, WatchedField>();
        private final ObjectMemoryMonitor2 store;
        private final EnvironmentInfo scheduler;

        FieldMonitor(ObjectMemoryMonitor2 store, EnvironmentInfo scheduler) {
            this.store = store;
            this.scheduler = scheduler;
        }

        /**
         * Runs the report once after delayMillis; the end time is checked when it runs, so a
         * report due after until logs nothing.
         */
        public void scheduleNow(long id, String label, long delayMillis, long until) {
            scheduler.schedule(report(id, label, until, null), delayMillis, AgentTimeUnit.MILLISECONDS);
        }

        public void scheduleDelayed(long id, String label, int delayMillis, long until) {
            scheduler.schedule(report(id, label, until, null), delayMillis, AgentTimeUnit.MILLISECONDS);
        }

        /**
         * The one-element array lets the report reach its own handle, which is filled in once
         * scheduleAtFixedRate returns; the first run comes after one period.
         */
        public void scheduleRepeated(long id, String label, int periodMillis, long until) {
            ScheduledTask[] handle = new ScheduledTask[1];
            handle[0] = scheduler.scheduleAtFixedRate(report(id, label, until, handle), periodMillis, periodMillis,
                    AgentTimeUnit.MILLISECONDS);
        }

        /** Logs the tracked object's kind and size; past the end time, or once it is gone, a repeated report stops. */
        private Task report(final long id, final String label, final long until, final ScheduledTask[] repeat) {
            return new Task() {
                public void run() {
                    CachedObjectInfo info = store.findRecord(id);
                    Object value = info != null ? info.getObject() : null;
                    // A negative until means no end time; a missing record or an object that is
                    // gone also ends the report, and only a repeated report has a handle to
                    // cancel.
                    if (value == null || (until >= 0 && System.currentTimeMillis() > until)) {
                        if (repeat != null && repeat[0] != null) {
                            repeat[0].cancel(false);
                        }
                        return;
                    }
                    CollectionType kind = CollectionType.of(value);
                    // Only maps and collections get a size suffix: a map of three entries logs "
                    // of 3" after its kind.
                    log.info(label + " " + id + " " + info.getName() + ": " + kind + (kind == CollectionType.MAP
                            ? " of " + ((Map<?, ?>) value).size() : kind == CollectionType.COLLECTION
                            ? " of " + ((Collection<?>) value).size() : ""));
                }
            };
        }
        /**
         * Defaults that setLimits replaces; they are checked on every add, so a change takes
         * effect on the next one.
         */
        private volatile int maxClasses = 100;
        private volatile int maxFields = 1000;

        /** Tracks the object of this static field while its size (collection or map) reaches threshold. */
        public void addField(String className, String fieldName, int threshold) {
            add(new WatchedField(className, fieldName, threshold, Long.MAX_VALUE));
        }

        public void watch(String className, String fieldName) {
            // Threshold 0 records the value whatever its kind or size.
            add(new WatchedField(className, fieldName, 0, Long.MAX_VALUE));
        }

        public void watchTimed(String className, String fieldName, int minutes) {
            // Multiplying by 60000L keeps the product in long arithmetic; 5 minutes ends 300000 ms
            // from now.
            add(new WatchedField(className, fieldName, 0, System.currentTimeMillis() + minutes * 60000L));
        }

        /** At most maxClasses watched classes and maxFields watched fields. */
        public void setLimits(int maxClasses, int maxFields) {
            // The new limits apply only to later adds; fields already watched stay even when they
            // exceed them.
            this.maxClasses = maxClasses;
            this.maxFields = maxFields;
        }

        private void add(WatchedField field) {
            String key = field.className + '#' + field.fieldName;
            // A key already watched is always replaced, whatever the limits; a new key is refused
            // once maxFields fields are watched or maxClasses other classes are. With maxClasses 2
            // and classes A and B watched, A#x is accepted and C#y refused.
            if (!fields.containsKey(key) && (fields.size() >= maxFields || classCount(field.className) >= maxClasses)) {
                log.warn("not watching " + key + ": limit of " + maxClasses + " classes, " + maxFields + " fields");
                return;
            }
            fields.put(key, field);
        }

        private int classCount(String newClass) {
            java.util.Set<String> classes = new java.util.HashSet<String>();
            for (WatchedField f : fields.values()) {
                classes.add(f.className);
            }
            // Returning 0 for a class already watched means a new field on it never trips the
            // class limit.
            return classes.contains(newClass) ? 0 : classes.size();
        }

        public void clearMonitoredObjects() {
            // Only the list of watched fields is emptied here; the store is not touched.
            fields.clear();
        }

        /** Stops watching the fields that hold collections or maps. */
        public void clearCollections() {
            for (Map.Entry<String, WatchedField> e : fields.entrySet()) {
                // Goes by threshold alone: only fields added through addField with a positive
                // threshold are removed, while watch and watchTimed entries stay;
                // ConcurrentHashMap allows removal during this iteration.
                if (e.getValue().threshold > 0) {
                    fields.remove(e.getKey());
                }
            }
        }

        public void clearInstanceCounts() {
            // Clears the static map shared by every InstanceTracker, not only the one of this
            // controller.
            InstanceTracker.clearAll();
        }

        void readFields() {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, WatchedField> e : fields.entrySet()) {
                WatchedField f = e.getValue();
                // An expired entry is dropped by the first read that finds it, so a timed field
                // can outlive its end by up to one read interval.
                if (now > f.until) {
                    fields.remove(e.getKey());
                    continue;
                }
                Object value = read(f);
                if (value == null) {
                    continue;
                }
                CollectionType kind = CollectionType.of(value);
                // Anything that is not a map or collection counts as size 0, so it only passes a
                // threshold of 0.
                int size = kind == CollectionType.MAP ? ((Map<?, ?>) value).size()
                        : kind == CollectionType.COLLECTION ? ((Collection<?>) value).size() : 0;
                // With threshold 10, a map of 7 entries is skipped at this read and checked again
                // at the next.
                if (size < f.threshold) {
                    continue;
                }
                Map<String, String> attributes = new HashMap<String, String>(2);
                attributes.put("class", f.className);
                attributes.put("field", f.fieldName);
                // Passes the "class#field" key for two of the record's arguments; the data type is
                // TRACKED_OBJECT for values of unknown kind and COLLECTIONS for maps and
                // collections.
                store.addRecord(new CachedObjectInfo(value, e.getKey(), e.getKey(), f.className, attributes,
                        kind == CollectionType.UNKNOWN ? ApplicationDiagnosticDataType.TRACKED_OBJECT
                                : ApplicationDiagnosticDataType.COLLECTIONS, 0L, null, kind));
            }
        }

        private static Object read(WatchedField f) {
            try {
                // Passing false loads the class without initializing it; the loader is the context
                // loader of the thread running the read.
                Class<?> cls = Class.forName(f.className, false, Thread.currentThread().getContextClassLoader());
                Field field = cls.getDeclaredField(f.fieldName);
                // An instance field yields null, since there is no object to read it from.
                if (!Modifier.isStatic(field.getModifiers())) {
                    return null;
                }
                // Needed for private or otherwise inaccessible fields; if access is refused, the
                // exception ends up in the catch below.
                field.setAccessible(true);
                return field.get(null);
            } catch (Exception | LinkageError e) {
                log.debug("cannot read " + f.className + '#' + f.fieldName + ": " + e);
                return null;
            }
        }
    }

    /**
     * The live instances of the counted classes, recorded by the count interceptor with the site id of the
     * constructor they were created in: held weakly, so that a count falls as its instances are collected.
     */
    public static final class InstanceTracker {
        /**
         * Static, so every InstanceTracker shares the same instances; identity comparison keeps
         * two equal but distinct objects as two entries.
         */
        private static final Map<Object, Integer> instances =
                new ConcurrentReferenceHashMap<Object, Integer>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
        private final InstrumentationContext engine;

        InstanceTracker(InstrumentationContext engine) {
            this.engine = engine;
        }

        public void record(Object instance, int siteId) {
            // Recording the same instance again only replaces its site id, so it is still counted
            // once.
            instances.put(instance, siteId);
        }

        /** The live recorded instances of each counted class (the class whose constructor the site is in). */
        public Map<String, Integer> getCounts() {
            Map<String, Integer> counts = new HashMap<String, Integer>();
            for (Integer site : instances.values()) {
                // Sites that the registry does not know are left out: three instances from sites
                // in class A and one from an unknown site give {A=3}.
                InstrumentationEntry entry = engine.getInterceptorRegistry().getInterceptor(site);
                if (entry != null) {
                    Integer n = counts.get(entry.getClassName());
                    counts.put(entry.getClassName(), n == null ? 1 : n + 1);
                }
            }
            // A snapshot: records made afterwards do not change the returned map.
            return Collections.unmodifiableMap(counts);
        }

        static void clearAll() {
            instances.clear();
        }
    }

    /** The age limits (milliseconds) that tracked objects are checked against, by object id. */
    public static final class AgeTracker {
        /**
         * Each array holds {minimum, maximum, since}; -1 marks a limit not yet set.
         */
        private final Map<Long, long[]> limits = new ConcurrentHashMap<Long, long[]>();

        public void setMinimumAge(Long id, String name, long ageMillis, long since) {
            // computeIfAbsent creates the array only on the first call for an id, so since keeps
            // its first value: setMinimumAge(7, n, 5000, t1) followed by setMaximumAge(7, n,
            // 60000, t2) leaves {5000, 60000, t1}.
            limits.computeIfAbsent(id, k -> new long[]{-1L, -1L, since})[0] = ageMillis;
            log.debug(name + " " + id + ": minimum age " + ageMillis + " ms");
        }

        public void setMaximumAge(Long id, String name, long ageMillis, long since) {
            limits.computeIfAbsent(id, k -> new long[]{-1L, -1L, since})[1] = ageMillis;
            log.debug(name + " " + id + ": maximum age " + ageMillis + " ms");
        }
    }
}
