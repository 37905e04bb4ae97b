/*
 * Keeps bookkeeping for objects and named usage records whose memory the agent watches, and turns
 * periodic size samples into growth metrics. Callers register objects through trackObject or
 * addRecord, which both check a global object cap and then file each object under a name in
 * bounded caches. trackEntry and storeEntry keep a separate set of named usage records, capped by
 * displacing a key that a RecentKeys set reports as evicted. The constructor schedules two
 * recurring tasks that receive this monitor, and package-level static accessors give code in the
 * same package direct access to the caches. Metrics go through a lazily created MetricsHolder, and
 * the purge and clear methods remove entries from related caches together.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorRegistrationClient;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.BaseExitCallResolver;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.javaspecific.CompatList;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.memory.ClassFilter;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.ObjectSummaryListener;
import com.fenvetra.ee.util.memory.MemoryLogFile;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ObjectMemoryMonitor2 implements ObjectMonitor {
    /**
     * Starting value of maxTrackedObjects, the number of names idsByEntryName may hold before
     * trackEntry starts displacing an older name.
     */
    public static final int DEFAULT_MAX_TRACKED_OBJECTS = 200;
    public static final int DEFAULT_MAX_RECENT_ENTRIES = 50;
    /**
     * Starting value of maxEntriesPerKey; storeEntry also uses the same number, 50, as a literal
     * cap on entriesByName and recentKeysB.
     */
    public static final int DEFAULT_MAX_RECORDS_PER_KEY = 50;

    // Encoded texts, decoded once at class initialisation
    private static final String[] STRINGS = {
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};

    /**
     * Copied into maxObjectsTotal when each monitor is constructed, so changing it later affects
     * only monitors built afterwards.
     */
    public static int defaultMaxObjectsTotal = 250;
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final Logger memoryLogger = Logger.getLogger(decodeString(toXorChars("")));
    private static final AgentLogger logWrapper = new ConfigLogListener(Logger.getLogger(STRINGS[51]));
    /**
     * These sizes are fixed per instance; the scheduling in the constructor passes its own literal
     * delays rather than reading these fields.
     */
    private final int pollIntervalSeconds = 10;
    private final int reportIntervalSeconds = 60;
    /**
     * Cap checked by trackEntry against idsByEntryName and recentKeysA; setMaxTrackedObjects
     * replaces it.
     */
    private volatile int maxTrackedObjects = DEFAULT_MAX_TRACKED_OBJECTS;
    private final int defaultQueueSize = DEFAULT_MAX_RECORDS_PER_KEY;
    private final int defaultRecordLimit = DEFAULT_MAX_RECORDS_PER_KEY;
    /**
     * Most objects storeRecord keeps in one name's list (collectionsByName) or one id's list
     * (memoryRecordsById) before it rejects further records for that key.
     */
    private int maxEntriesPerKey = DEFAULT_MAX_RECORDS_PER_KEY;
    /**
     * Compared with the size of objectKeys in isOverLimit; once the number of keyed objects
     * reaches it, trackObject and addRecord refuse new records.
     */
    private int maxObjectsTotal = defaultMaxObjectsTotal;
    /**
     * Set to 1 by applyConfiguration and handed out by getConfigurator.
     */
    private final Counter configurator = new SimpleCounter(0);
    /**
     * Maps each tracked object to the name it is filed under; getObjectId reads it, its size
     * drives isOverLimit, and purgeRecord removes the objects of a purged id.
     */
    private final BoundedCache<Object, String> objectKeys;
    private final BoundedCacheMap<Long, BaseExitCallResolver> memorySizeTrackers;
    /**
     * Per-id lists of objects; storeRecord appends MEMORY objects to the list of a known name's
     * id, and hasMemoryMetrics tests whether a list is non-empty.
     */
    private final BoundedCacheMap<Long, CompatList<Object>> memoryRecordsById;
    private final BoundedCacheMap<Long, ComponentDescriptor> entriesById;
    private final BoundedCacheMap<Long, MemoryUsageRecord> entriesByIdMap;
    private final BoundedCacheMap<Long, CachedObjectInfo> recordsById;
    private final BoundedCacheMap<String, ComponentDescriptor> idsByName;
    private final BoundedCacheMap<String, ComponentDescriptor> idsByEntryName;
    /**
     * Both RecentKeys sets are only changed inside a synchronized block on the set itself, and
     * every value stored in them is the shared lock object, so only their keys carry meaning.
     */
    private final RecentKeys<String, Object> recentKeysA;
    private final RecentKeys<String, Object> recentKeysB;
    private final BoundedCacheMap<String, CompatList<Object>> collectionsByName;
    private final BoundedCacheMap<String, CachedObjectInfo> recordsByName;
    private final BoundedCacheMap<String, MemoryUsageRecord> entriesByName;
    /**
     * Built as a BoundedCacheMap like the others; reportCachedSize reads a counter from it by id.
     */
    private final Map<Long, LongCounter> timersById;
    private final IConfigurationChannel configChannel;
    private final ErrorRegistrationClient cacheChannel;
    private final ServiceContext agentServices;
    /**
     * Left null until getMetricsService first needs it.
     */
    private volatile MetricsHolder metricsHolder;
    private final InterceptorRegistry bciEngine;
    private final MemoryCalculator memoryCalculator;
    /**
     * Starts at 1; applyConfiguration resets it to 1 and setMode replaces it.
     */
    private int mode = 1;
    private final EnvironmentInfo scheduler;
    private ExitInterceptor operations;
    /**
     * Set true by clearAll and false by resume; isRunning exposes it to code in the package.
     */
    private volatile boolean running = false;
    private final ObjectSummaryListener memoryConfig;
    private final ObjectTracker objectMonitorConfig;
    /**
     * Used as the placeholder value in both RecentKeys sets and returned by getLock.
     */
    private final Object lock = new Object();
    /**
     * Counts over-limit checks so that isOverLimit logs at info level only once per hundred.
     */
    private volatile int overLimitCount = 0;

    public ObjectMemoryMonitor2(IConfigurationChannel cf, EnvironmentInfo scheduler, InterceptorRegistry bciEngine, ServiceContext agentServices, ObjectTracker objectMonitorConfig) {
        int flowGuard = AgentFlags.flowGuard ? 1 : 0;
        // Identity comparisons make two distinct objects separate keys even when equals says they
        // match, so each registered instance is counted once by reference.
        this.objectKeys = new CacheBuilder().withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).withGroup(STRINGS[24]).withName(STRINGS[18]).build();
        // Every bounded cache here holds at most 500 entries and is registered under the same
        // group text, STRINGS[24], with its own name.
        this.memorySizeTrackers = new BoundedCacheMap(500, STRINGS[24], STRINGS[16]);
        this.memoryRecordsById = new BoundedCacheMap(500, STRINGS[24], STRINGS[25]);
        this.entriesById = new BoundedCacheMap(500, STRINGS[24], STRINGS[15]);
        this.entriesByIdMap = new BoundedCacheMap(500, STRINGS[24], STRINGS[23]);
        this.recordsById = new BoundedCacheMap(500, STRINGS[24], STRINGS[22]);
        this.idsByName = new BoundedCacheMap(500, STRINGS[24], STRINGS[21]);
        this.idsByEntryName = new BoundedCacheMap(500, STRINGS[24], STRINGS[19]);
        this.recentKeysA = new RecentKeys<>();
        this.recentKeysB = new RecentKeys<>();
        this.collectionsByName = new BoundedCacheMap(500, STRINGS[24], STRINGS[26]);
        this.recordsByName = new BoundedCacheMap(500, STRINGS[24], STRINGS[20]);
        this.entriesByName = new BoundedCacheMap(500, STRINGS[24], STRINGS[17]);
        this.timersById = new BoundedCacheMap(500, STRINGS[24], STRINGS[14]);
        this.configChannel = cf;
        this.bciEngine = bciEngine;
        this.memoryConfig = new ObjectSummaryReporter(agentServices.getCommonServices());
        ConfigLogListener logWrapper = new ConfigLogListener(memoryLogger);
        MemoryLogFile memoryLog = new MemoryLogFile(logWrapper, agentServices.getKernel().getLogsDir());
        // The memory calculator uses the ADVANCED calculator type, writes to a MemoryLogFile in
        // the kernel's logs directory, and reports object summaries to memoryConfig.
        this.memoryCalculator = new MemoryCalculator(agentServices.getInstrumentation(), logWrapper, MemoryCalculatorFactory.CalculatorType.ADVANCED, memoryLog, this.memoryConfig);
        this.cacheChannel = new ErrorRegistrationClient(cf);
        this.agentServices = agentServices;
        this.scheduler = scheduler;
        // The tracking task first runs 10 seconds after construction and then every 10 seconds;
        // both tasks receive this monitor as both constructor arguments.
        this.scheduler.scheduleAtFixedRate(new ObjectTrackingTask(this, this), 10L, 10L, AgentTimeUnit.SECONDS);
        // The scan task first runs after 65 seconds and then every 60, so by its first run the
        // tracking task has already run about six times.
        this.scheduler.scheduleAtFixedRate(new MemoryScanTask(this, this), 65L, 60L, AgentTimeUnit.SECONDS);
        this.objectMonitorConfig = objectMonitorConfig;
        if (flowGuard != 0) {
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
        }
    }

    /**
     * Empties the error channel and every id- and name-keyed cache, and sets running to true,
     * which resume sets back to false.
     */
    public void clearAll() {
        this.running = true;
        this.cacheChannel.clear();
        this.recordsById.clear();
        this.memoryRecordsById.clear();
        this.entriesById.clear();
        this.timersById.clear();
        this.memorySizeTrackers.clear();
        this.objectKeys.clear();
        this.entriesByIdMap.clear();
        this.recordsById.clear();
        this.idsByEntryName.clear();
        this.idsByName.clear();
        this.entriesByName.clear();
        this.collectionsByName.clear();
        this.recordsByName.clear();
    }

    public void setTrackingLimit(int maxObjects) {
        // Passes the limit straight to the calculator's size estimator; this monitor keeps no
        // copy.
        this.memoryCalculator.getSizeEstimator().setTrackingLimit(maxObjects);
    }

    public void setCollectionLimit(int maxCollections) {
        this.memoryCalculator.getSizeEstimator().setCollectionLimit(maxCollections);
    }

    public void excludeClasses(Set<String> classnames) {
        ((ClassFilter) this.memoryCalculator.getSizeEstimator()).excludeClasses(classnames);
    }

    public void includeClasses(Set<String> classnames) {
        ((ClassFilter) this.memoryCalculator.getSizeEstimator()).includeClasses(classnames);
    }

    public void resume() {
        this.running = false;
    }

    public void setOperations(ExitInterceptor operations) {
        this.operations = operations;
    }

    public void applyConfiguration(MemoryConfiguration config) {
        // Resets mode and the configurator counter to 1; the fields of the given configuration are
        // not read here.
        this.mode = 1;
        this.configurator.set(1);
    }

    public void setMaxTrackedObjects(int maxObjects) {
        this.maxTrackedObjects = maxObjects;
    }

    public void setMaxEntriesPerKey(int maxEntries) {
        this.maxEntriesPerKey = maxEntries;
    }

    public void setMaxObjectsTotal(int maxObjects) {
        this.maxObjectsTotal = maxObjects;
    }

    /**
     * Registers a usage record by name and returns whether it was accepted. A name already in
     * idsByEntryName only refreshes its recent-use position and the start and end times of its id.
     * A new name goes to storeEntry, first displacing one name when idsByEntryName has reached
     * maxTrackedObjects.
     */
    public boolean trackEntry(MemoryUsageRecord record) {
        boolean tracked = false;
        String name = record.name;
        ComponentDescriptor desc = this.idsByEntryName.get(name);
        // New name with idsByEntryName at its cap, e.g. 200 names with the default
        // maxTrackedObjects of 200.
        if (desc == null && this.idsByEntryName.size() >= this.maxTrackedObjects) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[29] + this.maxTrackedObjects + STRINGS[32]);
            }
            String displacedName = null;
            ComponentDescriptor displacedId = null;
            synchronized (this.recentKeysA) {
                // A name is displaced only when recentKeysA itself is also at the cap; otherwise
                // nothing is removed and the record is stored anyway.
                if (this.recentKeysA.size() >= this.maxTrackedObjects) {
                    try {
                        // Eviction tracking is switched on just for this put so that getEvictedKey
                        // reports the key this put pushed out; the finally block switches it off
                        // even if the put throws.
                        this.recentKeysA.setEvictionTracking(true);
                        this.recentKeysA.put(name, this.lock);
                        displacedName = this.recentKeysA.getEvictedKey();
                    }
                    finally {
                        this.recentKeysA.clearEvictionTracking();
                    }
                    if (displacedName != null) {
                        // The displaced name's descriptor is taken out of idsByEntryName inside
                        // the same lock, so the name and its id leave together.
                        displacedId = this.idsByEntryName.remove(displacedName);
                    }
                }
            }
            if (logger.isDebugEnabled() && null != displacedId) {
                logger.debug(STRINGS[31] + displacedName + STRINGS[30] + displacedId + STRINGS[28]);
            }
            if (null != displacedId) {
                // With the descriptor known, the displaced id's usage record and object list are
                // dropped and a shallow-size and an instance-count sample are recorded for that
                // id.
                this.entriesByIdMap.remove(displacedId.getId());
                this.memoryRecordsById.remove(displacedId.getId());
                this.getMetricsService().recordShallowSizeSample(ApplicationDiagnosticDataType.TRACKED_OBJECT, displacedId.getId());
                this.getMetricsService().recordInstanceCountSample(ApplicationDiagnosticDataType.TRACKED_OBJECT, displacedId.getId());
            }
            // Runs whether or not a name was displaced above.
            tracked = this.storeEntry(record);
        } else if (desc == null) {
            tracked = this.storeEntry(record);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[27] + record);
            }
            synchronized (this.recentKeysA) {
                // Refreshes the name's position in recentKeysA so it counts as recently used.
                this.recentKeysA.put(name, this.lock);
            }
            this.getMetricsService().setStartTime(ApplicationDiagnosticDataType.TRACKED_OBJECT, desc.getId(), record.startTime);
            this.getMetricsService().setEndTime(ApplicationDiagnosticDataType.TRACKED_OBJECT, desc.getId(), record.endTime);
            tracked = true;
        }
        return tracked;
    }

    /**
     * Stores a usage record in entriesByName under its name and always returns true. When 50 other
     * names are already stored, the name that recentKeysB evicts on this put is removed first. For
     * example, with 50 names held and recentKeysB also at 50, a 51st name evicts one key, that
     * key's record is removed, and the new record takes its place.
     */
    private boolean storeEntry(MemoryUsageRecord record) {
        MemoryUsageRecord displacedRecord = null;
        String name = record.name;
        if (!this.entriesByName.containsKey(name) && this.entriesByName.size() >= 50) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[7]);
            }
            String displacedName = null;
            synchronized (this.recentKeysB) {
                // When recentKeysB holds fewer than 50 keys, the record is added without
                // displacing anything, even though entriesByName is at 50.
                if (this.recentKeysB.size() >= 50) {
                    try {
                        this.recentKeysB.setEvictionTracking(true);
                        this.recentKeysB.put(name, this.lock);
                        displacedName = this.recentKeysB.getEvictedKey();
                    }
                    finally {
                        this.recentKeysB.clearEvictionTracking();
                    }
                    if (displacedName != null) {
                        // The new record is stored only when the put reported an evicted key.
                        displacedRecord = this.entriesByName.remove(displacedName);
                        this.entriesByName.put(name, record);
                    }
                } else {
                    this.entriesByName.put(name, record);
                    this.recentKeysB.put(name, this.lock);
                }
            }
            if (logger.isDebugEnabled() && null != displacedRecord) {
                logger.debug(STRINGS[9] + displacedName + STRINGS[10]);
            }
            logger.info(STRINGS[8] + record);
        } else {
            synchronized (this.recentKeysB) {
                // An existing name, or a new one while there is room, simply overwrites the stored
                // record and refreshes its recent-use position.
                this.entriesByName.put(name, record);
                this.recentKeysB.put(name, this.lock);
            }
            logger.info(STRINGS[8] + record);
        }
        return true;
    }

    /**
     * Registers one object under the rule of the first binding of the given pool's interceptor
     * whose handle is a CacheInterceptorConfig. It returns false when the object cap is reached or
     * no binding matches, and true at once for an object already keyed.
     */
    public boolean trackObject(Object object, int poolId, ApplicationDiagnosticDataType format) {
        int flowGuard = AgentFlags.flowGuard ? 1 : 0;
        if (this.isOverLimit()) {
            return false;
        }
        // Lookup is by reference identity because objectKeys was built with identity comparisons.
        if (this.objectKeys.containsKey(object)) {
            if (logger.isTraceEnabled()) {
                logger.trace(STRINGS[46] + ReflectionUtil.getClassName(object.getClass()) + STRINGS[48]);
            }
            return true;
        }
        for (InterceptorBinding binding : this.bciEngine.getInterceptor(poolId).getBindings()) {
            InterceptorHandle handle = binding.getHandle();
            if (handle instanceof CacheInterceptorConfig) {
                CacheInterceptorConfig rule = (CacheInterceptorConfig)handle;
                ObjectDataTransformer transformer = rule.getTransformer();
                // The name comes from the rule's transformer applied to the object; when that
                // gives an empty name, the object's class name is used instead.
                String name = TransactionDataExtractor.transformToString(object, transformer);
                if (StringUtils.isEmpty(name)) {
                    logger.info(STRINGS[50] + object.getClass() + STRINGS[47] + transformer.getTransformerType() + STRINGS[45]);
                    name = ReflectionUtil.getClassName(object.getClass());
                }
                // Capacity 2 with load factor 1.0 holds the two entries below without resizing.
                HashMap<String, String> additional = new HashMap<String, String>(2, 1.0f);
                additional.put(STRINGS[44], STRINGS[43]);
                // Stamps the record with the current clock time as text.
                additional.put(STRINGS[49], Long.toString(Clock.now()));
                // Returns at the first matching binding, so later bindings of the same pool are
                // not looked at; the record is always of type MEMORY and uses the name for both
                // its name fields.
                return this.storeRecord(new CachedObjectInfo(object, name, name, rule.getRuleId(), additional, rule.getRuleSettings(), ApplicationDiagnosticDataType.MEMORY));
            }
            if (flowGuard != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Reports whether objectKeys holds at least maxObjectsTotal objects, e.g. 250 keyed objects
     * with the default total of 250 gives true.
     */
    public boolean isOverLimit() {
        if (this.objectKeys.size() >= this.maxObjectsTotal) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[34] + this.objectKeys.size() + STRINGS[33]);
            }
            // Debug logging fires on every over-limit call, while info logging fires on every
            // hundredth: the counter runs 1 to 100, logs, and restarts at 0.
            ++this.overLimitCount;
            if (this.overLimitCount % 100 == 0) {
                logger.info(STRINGS[34] + this.objectKeys.size() + STRINGS[33]);
                this.overLimitCount = 0;
            }
            // Every over-limit call also empties the shared CollectionRegistry before refusing.
            CollectionRegistry.getInstance().clear();
            return true;
        }
        return false;
    }

    /**
     * Same cap check as trackObject, but takes a ready-made record instead of building one from
     * interceptor bindings.
     */
    public boolean addRecord(CachedObjectInfo record) {
        if (this.isOverLimit()) {
            return false;
        }
        return this.storeRecord(record);
    }

    public boolean isTracked(String name) {
        // A name counts as tracked when it has a pending record in recordsByName or an id in
        // idsByName.
        return this.recordsByName.get(name) != null || this.idsByName.get(name) != null;
    }

    /**
     * Files a record's object under its name and returns whether the object was added. A name
     * without an id collects objects in collectionsByName; a name with an id adds MEMORY objects
     * to that id's list; other types are logged and refused.
     */
    private boolean storeRecord(CachedObjectInfo record) {
        if (record.getObject() == null) {
            return false;
        }
        String name = record.getName();
        ComponentDescriptor desc = this.idsByName.get(name);
        if (desc == null) {
            CompatList<Object> collection = this.collectionsByName.get(name);
            // Rejects once a name's list is full, e.g. 50 objects with the default
            // maxEntriesPerKey of 50.
            if (collection != null && collection.size() >= this.maxEntriesPerKey) {
                logger.info(STRINGS[35] + collection.size() + STRINGS[42] + name + STRINGS[38] + record + STRINGS[36]);
                return false;
            }
            // putIfAbsent gives null only for the first record under a name, so only that record
            // is kept and logged, and its list is created once; later records only add their
            // object.
            if (this.recordsByName.putIfAbsent(name, record) == null) {
                logger.info(STRINGS[41] + record + "");
                this.collectionsByName.putIfAbsent(name, new CompatList());
            }
            return this.collectionsByName.get(name).add(record.getObject());
        }
        if (record.getDataType() == ApplicationDiagnosticDataType.MEMORY) {
            CompatList<Object> collection = this.memoryRecordsById.get(desc.getId());
            // The same per-key cap applies to the object list of the name's id.
            if (collection.size() >= this.maxEntriesPerKey) {
                logger.info(STRINGS[35] + collection.size() + STRINGS[42] + name + STRINGS[38] + record + STRINGS[36]);
                return false;
            }
            collection.add(record.getObject());
            return true;
        }
        // COLLECTIONS records for a name that already has an id are logged and refused.
        if (record.getDataType() == ApplicationDiagnosticDataType.COLLECTIONS) {
            logger.info(STRINGS[40] + desc + STRINGS[37] + record + "");
            if (!AgentFlags.flowGuard) {
                return false;
            }
        }
        logger.info(STRINGS[39] + record);
        return false;
    }

    /**
     * Created on first use from the agent context's metric collector and reused afterwards.
     */
    private MetricsHolder getMetricsService() {
        if (this.metricsHolder == null) {
            this.metricsHolder = new MetricsHolder(this.agentServices.getAgentContext().getMetricCollector());
        }
        return this.metricsHolder;
    }

    /**
     * Goes from object to name through objectKeys, then from name to descriptor through idsByName;
     * returns null when the object is not keyed.
     */
    public Long getObjectId(Object object) {
        String key = this.objectKeys.get(object);
        if (null != key) {
            ComponentDescriptor desc = this.idsByName.get(key);
            return desc.getId();
        }
        return null;
    }

    public MemoryUsageRecord getEntry(long key) {
        return this.entriesByIdMap.get(key);
    }

    public CachedObjectInfo getRecordByKey(long key) {
        return this.recordsById.get(key);
    }

    /**
     * Drops all usage records. Names are looked up in entriesByIdMap and removed from idsByName
     * before that map is cleared, because after clearing there is no way left here to find them.
     */
    public void clearEntries() {
        int flowGuard = AgentFlags.flowGuard ? 1 : 0;
        this.idsByEntryName.clear();
        this.entriesByName.clear();
        for (Long key : (Collection<Long>) (Collection) this.entriesByIdMap.keySet()) {
            MemoryUsageRecord entry = this.entriesByIdMap.get(key);
            if (null != entry) {
                this.idsByName.remove(entry.getName());
            }
            if (flowGuard != 0) {
                break;
            }
        }
        this.entriesByIdMap.clear();
    }

    public void purgeMemory() {
        this.purgeByType(ApplicationDiagnosticDataType.MEMORY);
    }

    /**
     * Visits every id in recordsById and lets purgeRecord drop those whose record has the given
     * type.
     */
    public void purgeByType(ApplicationDiagnosticDataType type) {
        int flowGuard = AgentFlags.flowGuard ? 1 : 0;
        for (Long identifier : (Collection<Long>) (Collection) this.recordsById.keySet()) {
            this.purgeRecord(type, identifier);
            if (flowGuard != 0) {
                break;
            }
        }
    }

    /**
     * Removes one id from every id-keyed cache, and its name from idsByName, but only when its
     * record has the given type; records of other types are left alone.
     */
    private void purgeRecord(ApplicationDiagnosticDataType applicationDiagnosticDataType, Long identifier) {
        int flowGuard = AgentFlags.flowGuard ? 1 : 0;
        CachedObjectInfo cached = this.recordsById.get(identifier);
        if (cached.getDataType() == applicationDiagnosticDataType) {
            this.idsByName.remove(cached.getDisplayName());
            this.recordsById.remove(identifier);
            this.timersById.remove(identifier);
            if (applicationDiagnosticDataType == ApplicationDiagnosticDataType.MEMORY) {
                // Only MEMORY purges touch entriesById.
                this.entriesById.remove(identifier);
            }
            this.memorySizeTrackers.remove(identifier);
            CompatList<Object> objects = this.memoryRecordsById.remove(identifier);
            if (objects != null && objects.size() > 0) {
                for (Object object : objects) {
                    // Removing the id's objects from objectKeys lowers the count that isOverLimit
                    // compares with maxObjectsTotal.
                    this.objectKeys.remove(object);
                    if (flowGuard != 0) {
                        break;
                    }
                }
            }
        }
    }

    public void purgeCollections() {
        this.purgeByType(ApplicationDiagnosticDataType.COLLECTIONS);
    }

    /**
     * Does nothing; objects leave objectKeys only through purgeRecord.
     */
    public void onObjectRemoved(Object object) {
    }

    public CachedObjectInfo findRecord(long key) {
        // Same lookup as getRecordByKey.
        return this.recordsById.get(key);
    }

    public boolean hasMemoryMetrics(long key) {
        // True only when the id has an object list and that list has at least one object.
        return this.memoryRecordsById.get(key) != null && this.memoryRecordsById.get(key).size() > 0;
    }

    public MemoryUsageRecord findEntry(long identifier) {
        return this.entriesByIdMap.get(identifier);
    }

    /**
     * Resolves through idsByEntryName, the usage-record names, not through idsByName.
     */
    public Long getIdByName(String name) {
        ComponentDescriptor desc = this.idsByEntryName.get(name);
        if (desc == null) {
            return null;
        }
        return desc.getId();
    }

    /**
     * Resolves through entriesById, which purgeRecord clears for MEMORY records.
     */
    public Long getIdByKey(Long key) {
        ComponentDescriptor desc = this.entriesById.get(key);
        if (desc == null) {
            return null;
        }
        return desc.getId();
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * For each id that has a size tracker and a MEMORY record, reads the current deep-size metric
     * and passes it to reportMemory when it is above zero, so ids with no measured size add no
     * sample.
     */
    void aggregateMemoryMetrics() {
        int flowGuard = AgentFlags.flowGuard ? 1 : 0;
        for (Long key : (Collection<Long>) (Collection) this.memorySizeTrackers.keySet()) {
            CachedObjectInfo cached = this.recordsById.get(key);
            if (cached.getDataType() == ApplicationDiagnosticDataType.MEMORY) {
                AggregatedMetric metric = this.getMetricsService().getDeepSizeMetric(ApplicationDiagnosticDataType.MEMORY, key.longValue());
                if (metric.getCurrentValue().getValue() > 0L) {
                    this.reportMemory(ApplicationDiagnosticDataType.MEMORY, key.longValue(), metric.getCurrentValue().getValue());
                }
            }
            if (flowGuard != 0) {
                break;
            }
        }
    }

    /**
     * Adds a timestamped size sample to the id's tracker, reads its growth rate, and records that
     * rate as the growth factor; ids without a tracker are ignored. A positive rate asks
     * objectMonitorConfig to track the id and logs when it agrees; a rate of zero or below asks it
     * to untrack the id and logs when it agrees.
     */
    void reportMemory(ApplicationDiagnosticDataType dataFormatType, long key, long size) {
        BaseExitCallResolver tracker = this.memorySizeTrackers.get(key);
        if (null != tracker) {
            tracker.addSample(Clock.now(), size);
            long growthRate = tracker.getGrowthRate();
            growthCheck : {
                if (growthRate > 0L) {
                    // If track refuses, the block is left and untrack is not called.
                    if (!this.objectMonitorConfig.track(key)) break growthCheck;
                    logger.info(STRINGS[0] + tracker.getName() + "" + key + STRINGS[5]);
                    if (!AgentFlags.flowGuard) break growthCheck;
                }
                if (this.objectMonitorConfig.untrack(key)) {
                    logger.info(STRINGS[1] + tracker.getName() + "" + key + STRINGS[3]);
                }
            }
            // Recorded for every id with a tracker, whatever the track or untrack result.
            this.getMetricsService().recordGrowthFactor(dataFormatType, key, growthRate);
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[4] + tracker.getName() + STRINGS[2] + key + STRINGS[6] + growthRate + "");
            }
        }
    }

    void reportCollections(ApplicationDiagnosticDataType format, long key, long elements) {
        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[13] + format + STRINGS[11] + key + STRINGS[12] + StringUtils.formatNumber(elements) + "");
        }
        // The element count is stored through the deep-size metric for the given key.
        this.getMetricsService().recordDeepSize(format, key, elements);
    }

    void reportCachedSize(ApplicationDiagnosticDataType format, long id) {
        // The counter's current value is recorded as the deep size of the id; ids without a
        // counter are skipped.
        LongCounter timer = this.timersById.get(id);
        if (null != timer) {
            long duration = timer.get();
            this.getMetricsService().recordDeepSize(format, id, duration);
        }
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * The static accessors below hand the private state of a monitor to code in the same package.
     */
    static IConfigurationChannel getConfigChannel(ObjectMemoryMonitor2 monitor) {
        return monitor.configChannel;
    }

    static boolean isRunning(ObjectMemoryMonitor2 monitor) {
        return monitor.running;
    }

    static Counter getConfigurator(ObjectMemoryMonitor2 monitor) {
        return monitor.configurator;
    }

    static MemoryCalculator getMemoryCalculator(ObjectMemoryMonitor2 monitor) {
        return monitor.memoryCalculator;
    }

    static BoundedCache<Object, String> getObjectKeys(ObjectMemoryMonitor2 monitor) {
        return monitor.objectKeys;
    }

    static BoundedCacheMap<String, ComponentDescriptor> getIdsByName(ObjectMemoryMonitor2 monitor) {
        return monitor.idsByName;
    }

    static BoundedCacheMap<Long, CachedObjectInfo> getRecordsById(ObjectMemoryMonitor2 monitor) {
        return monitor.recordsById;
    }

    static ExitInterceptor getOperations(ObjectMemoryMonitor2 monitor) {
        return monitor.operations;
    }

    static MetricsHolder getMetricsServiceFor(ObjectMemoryMonitor2 monitor) {
        return monitor.getMetricsService();
    }

    /**
     * Returns entriesById despite the accessor's name.
     */
    static BoundedCacheMap<Long, ComponentDescriptor> getIdsByKey(ObjectMemoryMonitor2 monitor) {
        return monitor.entriesById;
    }

    static void purgeRecordFor(ObjectMemoryMonitor2 monitor, ApplicationDiagnosticDataType type, Long identifier) {
        monitor.purgeRecord(type, identifier);
    }

    /**
     * Returns recordsByName, the first record per name, not the object lists; those come from
     * getCollectionsMap.
     */
    static BoundedCacheMap<String, CachedObjectInfo> getCollectionsByName(ObjectMemoryMonitor2 monitor) {
        return monitor.recordsByName;
    }

    static BoundedCacheMap<String, MemoryUsageRecord> getEntriesByName(ObjectMemoryMonitor2 monitor) {
        return monitor.entriesByName;
    }

    static BoundedCacheMap<String, CompatList<Object>> getCollectionsMap(ObjectMemoryMonitor2 monitor) {
        return monitor.collectionsByName;
    }

    static RecentKeys<String, Object> getRecentKeysB(ObjectMemoryMonitor2 monitor) {
        return monitor.recentKeysB;
    }

    /**
     * Returns idsByEntryName, the usage-record name to descriptor cache.
     */
    static BoundedCacheMap<String, ComponentDescriptor> getRecentNames(ObjectMemoryMonitor2 monitor) {
        return monitor.idsByEntryName;
    }

    static ErrorRegistrationClient getCacheChannel(ObjectMemoryMonitor2 monitor) {
        return monitor.cacheChannel;
    }

    static RecentKeys<String, Object> getRecentKeysA(ObjectMemoryMonitor2 monitor) {
        return monitor.recentKeysA;
    }

    static Object getLock(ObjectMemoryMonitor2 monitor) {
        return monitor.lock;
    }

    /**
     * Returns entriesByIdMap, the id to usage-record cache.
     */
    static BoundedCacheMap<Long, MemoryUsageRecord> getEntriesById(ObjectMemoryMonitor2 monitor) {
        return monitor.entriesByIdMap;
    }

    static AgentLogger getLogWrapper() {
        return logWrapper;
    }

    static BoundedCacheMap<Long, BaseExitCallResolver> getSizeTrackers(ObjectMemoryMonitor2 monitor) {
        return monitor.memorySizeTrackers;
    }

    static Map<Long, LongCounter> getTimers(ObjectMemoryMonitor2 monitor) {
        return monitor.timersById;
    }

    static ObjectSummaryListener getMemoryConfig(ObjectMemoryMonitor2 monitor) {
        return monitor.memoryConfig;
    }

    static BoundedCacheMap<Long, CompatList<Object>> getMemoryRecords(ObjectMemoryMonitor2 monitor) {
        return monitor.memoryRecordsById;
    }

    /**
     * Only a one-character array is changed, by XOR with 13; longer or empty arrays come back as
     * they are.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 13;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, cycling 116, 107,
     * 117, 44, 13, and returns the interned result.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0: {
                    key = 116;
                    break;
                }
                case 1: {
                    key = 107;
                    break;
                }
                case 2: {
                    key = 117;
                    break;
                }
                case 3: {
                    key = 44;
                    break;
                }
                default: {
                    key = 13;
                    break;
                }
            }
            chars[index] = (char)(c ^ key);
        }
        // Interning means equal results share one String instance.
        return new String(chars).intern();
    }
}
