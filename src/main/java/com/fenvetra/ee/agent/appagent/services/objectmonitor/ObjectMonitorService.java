/*
 * Runs the agent's object and memory monitoring as a pluggable service. The kernel calls
 * setServiceContext, configure, start and allServicesStarted in that order, and later stop, or
 * hotDisable and hotEnable. configure reads the include and exclude class lists from the service's
 * config element and registers this object as a listener for a fixed set of property keys. start
 * builds the memory monitor, the entry interceptor, instance-count support and the collection
 * monitor controller, registers two config data listeners, then replays every initial property
 * through servicePropertyChanged. Property changes are dispatched by key comparison to shared
 * static settings and to helpers that parse split values. Several collaborators sit in static
 * fields, so they are shared across the class loader and stay null until start has run.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import org.w3c.dom.Element;
import com.fenvetra.proto.InclusionListParser;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitoringSettings;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTypes;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryCollectionRules;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryStructureMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitorOptions;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorController;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMonitorTask;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountSupport;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectOperations;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements both the service lifecycle and the property-listener callback. configure registers
 * this same instance with the config manager, and start also calls servicePropertyChanged
 * directly, so one handler serves both initial and live values.
 */
public class ObjectMonitorService implements AgentService, ServicePropertyListener
{
    /**
     * Assigned last in the static block, after stringTable exists, because its name is built by
     * the same string routine.
     */
    private static Logger logger;

    /**
     * Set by setServiceContext. Every later lifecycle method reads it, so that call must come
     * first.
     */
    private ServiceContext agentContext;
    /**
     * Captured once from the context and handed to MemoryMonitor.init in initializeMonitors.
     */
    private Instrumentation instrumentation;
    /**
     * Kept from configure so that start can replay its properties.
     */
    private ConfigData serviceConfig;

    private InstrumentationContext bciEngine;
    /**
     * Static and set in start. getEventService returns null before then, and postNotification
     * publishes through it.
     */
    private static CommonServices eventSink;
    /**
     * Static memory monitor built in start. Many property handlers call setters on it, so they
     * need start to have run.
     */
    private static ObjectMemoryMonitor2 memoryService;
    /**
     * Created in start. servicePropertyChanged reads and writes its fields directly, so
     * instance-count keys must not arrive before start.
     */
    private InstanceCountSupport instanceCountService;
    /**
     * Created in start around the MemoryStructureMonitor. It is started and stopped by the
     * collection-monitoring key and by the hot enable and disable calls.
     */
    private MemoryMonitorController collectionMonitor;

    /**
     * Held for the service's lifetime after being registered with the config manager in start.
     */
    private ConfigDataListener configDataListener;
    private MemoryConfigListener memoryConfigListener;

    /**
     * Config data keys built in the static block. instanceConfigKey routes data to
     * configDataListener and memoryConfigKey to memoryConfigListener, both registered in start.
     */
    private static final String instanceConfigKey;
    private static final String monitorConfigKey;
    private static final String memoryConfigKey;

    /**
     * Static entry interceptor created in start. Most property helpers reach the field monitor,
     * field watcher or timed field monitor through it.
     */
    private static EntryInterceptor monitorController;
    /**
     * Replaced with a fresh tracker on every call to start.
     */
    private static CollectionTracker collectionTracker;

    /**
     * Both lists stay null when the config element has no matching child. They are passed to
     * MemoryMonitor.init as they are.
     */
    private String[] includedClasses;
    private String[] excludedClasses;

    /**
     * Created in configure from the raw properties and attached to monitorController in start, so
     * configure must run before start.
     */
    private ObjectMonitorTask memoryContext;

    private volatile boolean enabledFlag;
    /**
     * Written by a property key, which is handled both in servicePropertyChanged and in
     * handleCollectionProperty. It is read in initializeMonitors to choose
     * MemoryMonitor.startDeferred over start. It is volatile so that a write from a property
     * callback is visible to the thread running allServicesStarted.
     */
    private volatile boolean deferredFlag;

    /**
     * Eighty-eight strings built once in the static block. Entries serve as property keys, XML
     * child names, log fragments and notification text. An entry's role is known only from where
     * its index is used.
     */
    private static final String[] stringTable;


    /**
     * Returns the same id that configure uses to register the property listener and that start
     * passes as sourceId when replaying properties.
     */
    public String getName()
    {
        return stringTable[1];
    }

    /**
     * Also caches the context's Instrumentation, which is needed later when monitors are
     * initialized.
     */
    public void setServiceContext(ServiceContext serviceContext)
    {
        this.agentContext = serviceContext;
        instrumentation = this.agentContext.getInstrumentation();
    }

    /**
     * Prepares state that start depends on: the task object, the class lists and the listener
     * registration. The argument is kept for start's property replay.
     */
    public void configure(final ConfigData serviceConfigData) throws AgentInitException
    {
        serviceConfig = serviceConfigData;

        memoryContext = new ObjectMonitorTask(agentContext, serviceConfig.getProperties());

        final ConfigChangeEvent changeEvent = serviceConfig.getServiceConfig();

        // Without a service config event, both class lists stay null and only the listener
        // registration below takes place.
        if (null != changeEvent) {
            final Element itemXml = changeEvent.getConfigElement();

            // precreate the include / exclude lists
            Element includeXml = XmlUtil.getChildElement(itemXml,
                                                                  stringTable[44]);
            if (includeXml != null) {
                this.includedClasses = InclusionListParser.parse(includeXml).getInList();
            }

            Element excludeXml = XmlUtil.getChildElement(itemXml,
                                                                  stringTable[30]);
            if (excludeXml != null) {
                this.excludedClasses = InclusionListParser.parse(excludeXml).getInList();
            }
        }
        // Keys for which the config manager is asked to notify this service. Some keys handled in
        // servicePropertyChanged, such as stringTable[70], [71], [73] and [68], do not appear here
        // and are reached in the shown code only through the replay in start.
        String[] propertiesToWatch = new String[]{
            stringTable[43],
            stringTable[54],
            stringTable[35],
            stringTable[48],
            stringTable[34],
            stringTable[31],
            stringTable[65],
            stringTable[56],
            stringTable[55],
            stringTable[52],
            stringTable[49],
            stringTable[46],
            stringTable[62],
            stringTable[60],
            stringTable[40],
            stringTable[38],
            stringTable[33],
            stringTable[42],
            stringTable[58],

            stringTable[67],
            stringTable[63],

            stringTable[53],
            stringTable[50],

            stringTable[51],
            stringTable[51],

            stringTable[47],

            stringTable[59],
            stringTable[32],
            stringTable[58],
            stringTable[61],

            stringTable[28],
            stringTable[27],
            stringTable[17],
            stringTable[16],
            stringTable[41],
            stringTable[37],
            stringTable[24],
            stringTable[19],
            stringTable[22],
            stringTable[18],
            stringTable[26],
            stringTable[64],
            stringTable[59],
            stringTable[29],
            stringTable[21],
            stringTable[20],
            stringTable[66],
            stringTable[57],
            stringTable[45],
            stringTable[36],
            stringTable[39],
        };

        // Registers under the service name, stringTable[1], so that callbacks carry that id as
        // sourceId.
        this.agentContext.getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(stringTable[1],
                                                      propertiesToWatch, this);
    }

    /**
     * Builds the collaborators in dependency order, then applies the initial properties. Later
     * property callbacks dereference these objects, so the replay must stay at the end.
     */
    public void start() throws StartException
    {
        // Requires an InstrumentationContext service in the context, because its interceptor
        // registry is passed straight into the memory monitor below.
        bciEngine = (InstrumentationContext) agentContext.getService(InstrumentationContext.class);

        eventSink = agentContext.getCommonServices();
        final EnvironmentInfo info = agentContext.getEnvironmentInfo();

        // The memory monitor receives the task created in configure, which is another reason
        // configure must come first.
        memoryService = new ObjectMemoryMonitor2(agentContext.getKernel().getConfigManager().getIConfigChannel(), info, bciEngine.getInterceptorRegistry(), agentContext, memoryContext);

        monitorController = EntryInterceptorFactory.create(memoryService, agentContext.getEnvironmentInfo(), eventSink, bciEngine, this.agentContext);
        // Attaching the interceptor to the task ties the configure-time object to the start-time
        // interceptor.
        this.memoryContext.attach(monitorController);

        configDataListener = new ConfigDataListener(monitorController);
        this.agentContext.getKernel().getConfigManager().registerConfigDataChangeListener(ObjectMonitorService.instanceConfigKey, configDataListener);

        instanceCountService = new InstanceCountSupport(agentContext.getKernel().getConfigManager().getIConfigChannel(), info, memoryService, eventSink);

        // One MemoryStructureMonitor instance is shared by the collection monitor controller and
        // the memory config listener, so both see the same structure state.
        final MemoryStructureMonitor monitor = new MemoryStructureMonitor(logger, bciEngine, info);
        collectionMonitor = new MemoryMonitorController(monitor, eventSink);

        memoryConfigListener = new MemoryConfigListener(monitor, instanceCountService, memoryService);
        agentContext.getKernel().getConfigManager().registerConfigDataChangeListener(ObjectMonitorService.memoryConfigKey, memoryConfigListener);

        collectionTracker = new CollectionTracker();

        // Replays each initial property as though it had just changed, so start-up values take the
        // same path as live updates. Each value is cast to String, and a non-String value throws
        // ClassCastException out of start.
        Map config = serviceConfig.getProperties();

        for (final Object key1 : config.keySet()) {
            final String key = (String) key1;
            this.servicePropertyChanged(stringTable[1], key,
                                        (String) config.get(key));
        }

    }

    /**
     * Monitor initialization waits until every service has started, rather than running inside
     * start.
     */
    public void allServicesStarted()
    {
        this.initializeMonitors();
    }

    private void initializeMonitors()
    {
        // Initializes with the class lists from configure. Whether tracking then begins depends on
        // the enabled flag, which the replay in start may already have set.
        MemoryMonitor.init(instrumentation, eventSink, bciEngine, this.includedClasses, this.excludedClasses);

        if (ObjectMonitorConfig.isMonitoringEnabled()) {
            // deferredFlag comes from a property applied during the replay, so its value here
            // reflects the initial configuration.
            if (deferredFlag) {
                MemoryMonitor.startDeferred();
            } else {
                MemoryMonitor.start();
            }
        }
    }

    /**
     * Static accessors return null until start has assigned the fields.
     */
    public static EntryInterceptor getMonitorController()
    {
        return monitorController;
    }

    public static CollectionTracker getCollectionTracker()
    {
        return collectionTracker;
    }

    public static CommonServices getEventService()
    {
        return eventSink;
    }

    /**
     * Shuts down the memory and collection monitors before disabling the interceptor and instance
     * counting.
     */
    public void stop() throws StopException
    {
        MemoryMonitor.shutdown();
        collectionMonitor.shutdown();
        monitorController.disable();
        instanceCountService.disable();
    }

    /**
     * Suspends rather than shuts down, and clears everything the memory service holds. hotEnable
     * resumes the components but cannot restore the cleared data.
     */
    public void hotDisable()
    {
        MemoryMonitor.suspend();

        monitorController.disable();
        instanceCountService.disable();
        memoryService.clearAll();
        collectionMonitor.stop();
    }

    /**
     * Re-enables in the reverse spirit of hotDisable. The collection monitor restarts only if its
     * own enabled state allows it.
     */
    public void hotEnable()
    {
        MemoryMonitor.resume();

        memoryService.resume();
        monitorController.enable();
        instanceCountService.enable();
        collectionMonitor.startIfEnabled();
    }

    public static ObjectMemoryMonitor2 getMemoryService()
    {
        return memoryService;
    }

    /**
     * Called when a property change event occurs.
     *
     * @param sourceId    The service id calling the method.
     * @param propertyKey The property key
     * @param value       The new value for the property
     */
    public void servicePropertyChanged(String sourceId, String propertyKey, String value)
    {
        // Every change is logged with the source id, key and value before dispatch.
        logger.info(sourceId + stringTable[72] + propertyKey +
            stringTable[69] + value);

        // Each block tests one key. The blocks are independent ifs, so one call can run several
        // blocks only if table entries are equal strings.
        if (stringTable[54].equals(propertyKey))
        {
            // An unparsable value falls back to false, which takes the stop branch.
            ObjectMonitorConfig.setInstanceCountEnabled(StringUtils.parseBoolean(value, false));

            if (ObjectMonitorConfig.isInstanceCountEnabled())
            {
                instanceCountService.startCounting();
            }
            else
            {
                // Disabling also clears the field monitor's counts, so stale counts are not
                // reported after a later re-enable.
                instanceCountService.stopCounting();
                monitorController.getFieldMonitor().clearInstanceCounts();
            }
        }

        if (stringTable[43].equals(propertyKey))
        {
            // As above, an unparsable value means false.
            ObjectMonitorConfig.setMonitoringEnabled(StringUtils.parseBoolean(value, false));

            if (!ObjectMonitorConfig.isMonitoringEnabled())
            {
                // Turning monitoring off stops the monitor and drops the objects the field monitor
                // holds.
                MemoryMonitor.stop();

                monitorController.getFieldMonitor().clearMonitoredObjects();
            }
            else
            {
                // In a restricted context the flag is stored, but the monitor is not started here.
                if (!AgentContext.getInstance().isRestricted()) {
                    if (ObjectMonitorConfig.isMonitoringEnabled()) {
                        MemoryMonitor.start();

                        // A notification is logged and published through postNotification unless
                        // MonitorOptions.quietMode is set.
                        if (!MonitorOptions.quietMode) {
                            final String message = stringTable[75];
                            logger.info(message);
                            postNotification(message , stringTable[74]);
                        }
                    }
                }
            }
        }

        if (stringTable[35].equals(propertyKey))
        {
            // Turning collection monitoring off also clears the collections recorded by the field
            // monitor.
            ObjectMonitorConfig.setCollectionMonitoringEnabled(StringUtils.parseBoolean(value, false));

            if (ObjectMonitorConfig.isCollectionMonitoringEnabled())
            {
                collectionMonitor.start();
            }
            else
            {
                collectionMonitor.stop();
                
                monitorController.getFieldMonitor().clearCollections();
            }
        }

        if (stringTable[56].equals(propertyKey))
        {
            MemoryMonitor.countLimit = StringUtils.parseInt(value, MemoryMonitor.defaultCountLimit);
        }
        if (stringTable[49].equals(propertyKey))
        {
            // Converts megabytes to bytes in int arithmetic. For example, 64 gives 64 * 1024 *
            // 1024 = 67108864. An unparsable value uses MemoryMonitor.maxSizeMb, and values of
            // 2048 or more wrap past Integer.MAX_VALUE.
            MemoryMonitor.maxSizeBytes = StringUtils.parseInt(value, MemoryMonitor.maxSizeMb) * 1024 * 1024;
        }
        if (stringTable[34].equals(propertyKey))
        {
            MemoryMonitor.enabled = StringUtils.parseBoolean(value, false);
        }
        if (stringTable[31].equals(propertyKey))
        {
            // Only the transition into paused triggers onPaused. Unpausing just clears the flag.
            MemoryMonitor.paused = StringUtils.parseBoolean(value, false);

            if (MemoryMonitor.paused)
            {
                MemoryMonitor.onPaused();
            }
        }
        if (stringTable[46].equals(propertyKey))
        {
            // An empty value returns from the whole method, so handleCollectionProperty at the end
            // is also skipped for this call.
            if (StringUtils.isEmpty(value)) {
                return;
            }

            instanceCountService.setClassList(value);
        }
        if (stringTable[62].equals(propertyKey))
        {
            ObjectMonitorConfig.setExtendedTrackingEnabled(StringUtils.parseBoolean(value, false));
        }
        if (stringTable[40].equals(propertyKey))
        {
            // The parsed value, or 500000 when unparsable, goes to both MemoryMonitor and the
            // memory service so the two limits stay equal.
            int reduceTo = StringUtils.parseInt(value, 500000);
            MemoryMonitor.setSizeLimit(reduceTo);
            memoryService.setCollectionLimit(reduceTo);
        }
        if (stringTable[60].equals(propertyKey))
        {
            // Same pattern for the count limit, with the same 500000 fallback applied to both
            // receivers.
            int reduceTo = StringUtils.parseInt(value, 500000);
            MemoryMonitor.setCountLimit(reduceTo);
            memoryService.setTrackingLimit(reduceTo);
        }

        if (stringTable[70].equals(propertyKey))
        {
            MemoryMonitor.interval = StringUtils.parseInt(value, MemoryMonitor.defaultInterval);
        }
        if (stringTable[38].equals(propertyKey))
        {
            ObjectMonitorConfig.setFieldTrackingEnabled(StringUtils.parseBoolean(value, false));
        }
        if (stringTable[33].equals(propertyKey))
        {
            // The value is a list of id and seconds pairs, scheduled as repeated field-monitor
            // jobs by scheduleInterval.
            scheduleInterval(value);
        }
        if (stringTable[42].equals(propertyKey))
        {
            scheduleDelayed(value);
        }
        // The value is a list of numeric class ids, each scheduled to run at once by
        // handleLongIds.
        if (stringTable[51].equals(propertyKey))
        {
            handleLongIds(value);
        }
        if (stringTable[32].equals(propertyKey))
        {
            // Each limit below falls back to its own current value when the text does not parse,
            // so a bad value leaves it unchanged.
            MemoryMonitor.itemLimit = StringUtils.parseInt(value, MemoryMonitor.itemLimit);
        }
        if (stringTable[67].equals(propertyKey))
        {
            CollectionLimits.lowerLimit = StringUtils.parseInt(value, CollectionLimits.lowerLimit);
        }
        if (stringTable[63].equals(propertyKey))
        {
            CollectionLimits.upperLimit = StringUtils.parseInt(value, CollectionLimits.upperLimit);
        }

        // Pair limits are applied only outside a restricted context.
        if (!AgentContext.getInstance().isRestricted() && stringTable[58].equals(propertyKey))
        {
            handleIntPair(value);
        }

        if (stringTable[53].equals(propertyKey))
        {
            ObjectOperations.limit = StringUtils.parseInt(value, ObjectOperations.limit);
        }
        if (stringTable[50].equals(propertyKey))
        {
            CurrentMonitor.collectionLimit = StringUtils.parseInt(value, CurrentMonitor.collectionLimit);
        }
        if (stringTable[47].equals(propertyKey))
        {
            CurrentMonitor.entityLimit = StringUtils.parseInt(value, CurrentMonitor.entityLimit);
        }
        if (stringTable[71].equals(propertyKey))
        {
            // The same helper includes the classes when its flag is false and excludes them when
            // it is true.
            applySet(value, false);
        }
        if (stringTable[73].equals(propertyKey))
        {
            applySet(value, true);
        }
        if (stringTable[26].equals(propertyKey))
        {
            // The same key is also handled in handleCollectionProperty. Both parse it the same
            // way, so the flag ends with the same value.
            deferredFlag = StringUtils.parseBoolean(value, false);
        }
        if (!AgentContext.getInstance().isRestricted() && stringTable[61].equals(propertyKey))
        {
            // Field threshold rules are registered only outside a restricted context.
            registerRule(value);
        }
        if (stringTable[68].equals(propertyKey))
        {
            handleCollectionSet(value);
        }
        if (stringTable[41].equals(propertyKey))
        {
            CurrentMonitor.trackingEnabled = StringUtils.parseBoolean(value, false);
        }
        if (stringTable[37].equals(propertyKey))
        {
            // An unparsable mode falls back to 1, and an unparsable maximum of tracked objects
            // falls back to 200.
            memoryService.setMode(StringUtils.parseInt(value, 1));
        }
        if (stringTable[64].equals(propertyKey))
        {
            memoryService.setMaxTrackedObjects(StringUtils.parseInt(value, 200));
        }
        if (stringTable[59].equals(propertyKey))
        {
            memoryService.setMaxObjectsTotal(StringUtils.parseInt(value, ObjectMemoryMonitor2.defaultMaxObjectsTotal));
        }
        if (stringTable[45].equals(propertyKey))
        {
            LogMonitoringSettings.maxEntries = StringUtils.parseInt(value, 20);
        }
        if (stringTable[36].equals(propertyKey))
        {
            // Falls back to the service's current maxClasses, so a bad value re-applies the
            // existing limit.
            int reduceTo = StringUtils.parseInt(value, this.instanceCountService.maxClasses);

            this.instanceCountService.setMaxClasses(reduceTo);
        }
        if (stringTable[39].equals(propertyKey))
        {
            this.instanceCountService.sampleInterval = StringUtils.parseInt(value, this.instanceCountService.sampleInterval);
        }
        if (!AgentContext.getInstance().isRestricted() && stringTable[66].equals(propertyKey))
        {
            // Timed and watched field rules are also skipped in a restricted context.
            handleTimedRule(value);
        }
        if (!AgentContext.getInstance().isRestricted() && stringTable[57].equals(propertyKey))
        {
            applyPair(value);
        }

        // Runs for every key. The helper matches its own set of keys and ignores the rest.
        this.handleCollectionProperty(value, propertyKey);
    }

    /**
     * Turns monitoring on directly, bypassing the restricted-context check and the notification
     * done in servicePropertyChanged.
     */
    public static void enableMonitoring()
    {
        // Enable the monitor
        ObjectMonitorConfig.setMonitoringEnabled(true);

        MemoryMonitor.start();
    }



    /**
     * Expects a class name followed by a field name and adds a field watch. A value that splits
     * into one element throws when index 1 is read, and that exception is caught and logged.
     */
    private void applyPair(String value)
    {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try
        {
            String[] classField = StringSplitter.split(value, "");

            if (null != classField && classField.length > 0)
            {
                this.monitorController.getFieldWatcher().watch(classField[0], classField[1]);
            }
        } catch (Exception e) {
            logger.error(stringTable[9] + value + stringTable[78]);
        }
    }


    /**
     * Expects a class, a field and a minute count. A missing element or a bad number ends in the
     * catch block and is logged, so no watch is added.
     */
    private void handleTimedRule(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] classField = StringSplitter.split(value, "");

            if (null != classField && classField.length > 0)
            {
                String cl = classField[0];
                String f = classField[1];
                int minutes = StringUtils.parseInt(classField[2]);

                this.monitorController.getTimedFieldMonitor().watchTimed(cl, f, minutes);
            }
        } catch (Exception e) {
            logger.error(stringTable[9] + value + stringTable[78]);
        }
    }

    /**
     * Replaces the collection type set with the split elements. Duplicates collapse in the
     * HashSet, and any Throwable is logged rather than propagated.
     */
    private void handleCollectionSet(String value)
    {

        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] collections = StringSplitter.split(value, "");

            if (null != collections && collections.length > 0)
            {
                Set<String> collectionTypes = new HashSet<String>(collections.length);

                collectionTypes.addAll(CollectionUtils2.toList(collections));

                CollectionTypes.setTypes(collectionTypes);
            }
        } catch (Throwable th) {
            logger.error(stringTable[9] + value + stringTable[83]);
        }
    }

    /**
     * Splits the value once and hands the elements to whichever MemoryCollectionRules setter
     * matches the key. An empty value returns before any key is tested.
     */
    private void handleCollectionProperty(String value, String propertyKey)
    {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] elements = StringSplitter.split(value, "");

            if (stringTable[28].equals(propertyKey))
            {
                MemoryCollectionRules.setSecondaryExtraClasses(elements);
            }
            if (stringTable[27].equals(propertyKey))
            {
                MemoryCollectionRules.setPrimaryExtraNames(elements);
            }
            if (stringTable[17].equals(propertyKey))
            {
                MemoryCollectionRules.setPrimaryExtraClasses(elements);
            }
            if (stringTable[16].equals(propertyKey))
            {
                MemoryCollectionRules.setSecondaryExtraNames(elements);
            }
            if (stringTable[24].equals(propertyKey))
            {
                MemoryCollectionRules.setSecondaryFixedClasses(elements);
            }
            if (stringTable[19].equals(propertyKey))
            {
                MemoryCollectionRules.setPrimaryFixedNames(elements);
            }
            if (stringTable[22].equals(propertyKey))
            {
                MemoryCollectionRules.setPrimaryFixedClasses(elements);
            }
            if (stringTable[18].equals(propertyKey))
            {
                MemoryCollectionRules.setSecondaryFixedNames(elements);
            }
            if (stringTable[26].equals(propertyKey))
            {
                deferredFlag = StringUtils.parseBoolean(value, false);
            }
            if (stringTable[20].equals(propertyKey))
            {
                // When MemoryMonitor already has options, the raw key and value are passed on.
                // Otherwise the parsed value goes into a MonitorOptions static field. The same
                // pattern repeats for the next two keys.
                MonitorOptions options = MemoryMonitor.getOptions();
                if (options != null) {
                    options.setOption(propertyKey, value);
                } else {
                    MonitorOptions.quietMode = StringUtils.parseBoolean(value, false);
                }
            }
            if (stringTable[29].equals(propertyKey))
            {
                MonitorOptions options = MemoryMonitor.getOptions();
                if (options != null) {
                    options.setOption(propertyKey, value);
                } else {
                    MonitorOptions.primarySetting = StringUtils.parseInt(value, MonitorOptions.primarySetting);
                }
            }
            if (stringTable[21].equals(propertyKey))
            {
                MonitorOptions options = MemoryMonitor.getOptions();
                if (options != null) {
                    options.setOption(propertyKey, value);
                } else {
                    MonitorOptions.secondarySetting = StringUtils.parseInt(value, MonitorOptions.secondarySetting);
                }
            }
        } catch (Throwable th) {
            // The log line names both the value and the key, because this one catch covers every
            // key handled above.
            logger.error(stringTable[9] + value + stringTable[25] + propertyKey + stringTable[23]);
        }

    }

    /**
     * Accepts exactly three elements: class, field and an integer threshold. Any other count logs
     * a warning, and a blank class or field, or a class with the stringTable[15] prefix, is logged
     * and skipped.
     */
    private void registerRule(String text)
    {
        if (StringUtils.isEmpty(text)) {
            return;
        }

        try {
            String[] classField = StringSplitter.split(text, "");

            if (null != classField && classField.length == 3)
            {
                final String className = classField[0];
                String fieldName = classField[1];

                if (StringUtils.isEmpty(className) || StringUtils.isEmpty(fieldName)) {
                    logger.info(stringTable[14] + className + stringTable[4] + fieldName + stringTable[8]);
                } else if (className.startsWith(stringTable[15])) {
                    logger.info(stringTable[6]);
                } else {
                    // One specific field name, stringTable[10], is replaced by stringTable[13]
                    // before registration.
                    if (stringTable[10].equals(fieldName)) {
                        fieldName = stringTable[13];
                    }

                    // A non-numeric threshold throws NumberFormatException, which the outer catch
                    // logs, so nothing is added.
                    int threshold = Integer.parseInt(classField[2]);

                    logger.info(stringTable[2] + className + stringTable[4] + fieldName + stringTable[12] + threshold + stringTable[11]);

                    this.monitorController.getFieldMonitor().addField(className, fieldName, threshold);
                    return;
                }
                return;
            }
            logger.warn(stringTable[3] + text + stringTable[5]);
        } catch (Throwable th) {
            logger.error(stringTable[9] + text + stringTable[7]);
        }
    }

    /**
     * Publishes an INFO-severity MEMORY event with an empty property map, the current clock time
     * and the given subtype.
     */
    private void postNotification(String s , String subtype)
    {
        AgentEventData data = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.MEMORY, CollectionUtils2.newMap(), s);
        data.setSubType(subtype);
        eventSink.publishEvent(data);
    }

    /**
     * Collects the split elements into a set, so duplicates are dropped, then sends it to the
     * memory service's exclude or include call depending on safeZone.
     */
    private void applySet(String value, boolean safeZone)
    {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] elements = StringSplitter.split(value, "");
            Set<String> elementSet = new HashSet<String>(elements.length);
            for (String element : elements) {
                elementSet.add(element);
            }

            if (safeZone) {
                memoryService.excludeClasses(elementSet);
            } else {
                memoryService.includeClasses(elementSet);
            }
        } catch (Exception e) {
            logger.error(stringTable[0], e);
        }
    }


    /**
     * Each element must parse as a long. The first bad id throws into the catch outside the loop,
     * so ids after it are not scheduled, while those before it already are.
     */
    private void handleLongIds(String value)
    {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] classIds = StringSplitter.split(value, "");

            for (String id : classIds) {
                long classId = Long.parseLong(id);

                // Scheduled immediately with a 0 delay, and -1 as the last argument, the same
                // value the other schedule helpers pass.
                monitorController.getFieldMonitor().scheduleNow(classId, stringTable[84], 0L, -1L);
            }
        } catch (Exception e) {
            logger.error(stringTable[85], e);
        }
    }

    /**
     * Reads two integers. An unparsable first or second element falls back to
     * CollectionLimits.lowerLimit or upperLimit, and those two values go to the field monitor as
     * its limits.
     */
    private void handleIntPair(String value)
    {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        try {
            String[] classField = StringSplitter.split(value, "");

            if (null != classField && classField.length > 0)
            {
                final int classId = StringUtils.parseInt(classField[0], CollectionLimits.lowerLimit);
                final int fieldId = StringUtils.parseInt(classField[1], CollectionLimits.upperLimit);

                monitorController.getFieldMonitor().setLimits(classId, fieldId);
            } else {
                logger.warn(stringTable[82] + value + stringTable[79] + stringTable[81]);
            }
        } catch (Throwable th) {
            logger.error(stringTable[80], th);
        }
    }

    /**
     * Splits the value into items, then splits each item into an id and a count of seconds. For
     * example, an item with id 12 and 30 schedules class 12 every 30 * 1000 = 30000 ms.
     */
    public void scheduleInterval(String intervalValue) {
        if (StringUtils.isEmpty(intervalValue)) {
            return;
        }

        try {
            String[] values = StringSplitter.split(intervalValue.trim(), "");

            for (String rawValue : values) {
                String[] itemValue = StringSplitter.split(rawValue.trim(), "");
                long classId = Long.parseLong(itemValue[0].trim());
                // The multiplication is in int, so counts above about 2147483 seconds wrap.
                int interval = Integer.parseInt(itemValue[1].trim()) * 1000;

                monitorController.getFieldMonitor().scheduleRepeated(classId, stringTable[76], interval, -1L);
            }
        } catch (Throwable th) {
            logger.error(stringTable[77], th);
        }
    }

    /**
     * Same parsing as scheduleInterval, but each item is scheduled once after its delay in
     * milliseconds instead of repeatedly.
     */
    public void scheduleDelayed(String rawValue) {
        if (StringUtils.isEmpty(rawValue)) {
            return;
        }

        try {
            String[] values = StringSplitter.split(rawValue.trim(), "");

            for (String itemRaw : values) {
                String[] itemValue = StringSplitter.split(itemRaw.trim(), "");
                long classId = Long.parseLong(itemValue[0].trim());
                int interval = Integer.parseInt(itemValue[1].trim()) * 1000;

                monitorController.getFieldMonitor().scheduleDelayed(classId, stringTable[87], interval, -1L);
            }
        } catch (Throwable th) {
            logger.error(stringTable[86], th);
        }
    }


    /**
     * Builds the config keys, then the string table, then the logger. The logger comes last
     * because nothing above uses it, while servicePropertyChanged and every helper rely on both
     * the table and the logger.
     */
    static
    {
        instanceConfigKey = decryptString(toXorChars(""));
        monitorConfigKey = decryptString(toXorChars(""));
        memoryConfigKey = decryptString(toXorChars(""));

        final String[] s = new String[88];
        s[0] = decryptString(toXorChars(""));
        s[1] = decryptString(toXorChars(""));
        s[2] = decryptString(toXorChars(""));
        s[3] = decryptString(toXorChars(""));
        s[4] = decryptString(toXorChars(""));
        s[5] = decryptString(toXorChars(""));
        s[6] = decryptString(toXorChars(""));
        s[7] = decryptString(toXorChars(""));
        s[8] = decryptString(toXorChars(""));
        s[9] = decryptString(toXorChars(""));
        s[10] = decryptString(toXorChars(""));
        s[11] = decryptString(toXorChars(""));
        s[12] = decryptString(toXorChars(""));
        s[13] = decryptString(toXorChars(""));
        s[14] = decryptString(toXorChars(""));
        s[15] = decryptString(toXorChars(""));
        s[16] = decryptString(toXorChars(""));
        s[17] = decryptString(toXorChars(""));
        s[18] = decryptString(toXorChars(""));
        s[19] = decryptString(toXorChars(""));
        s[20] = decryptString(toXorChars(""));
        s[21] = decryptString(toXorChars(""));
        s[22] = decryptString(toXorChars(""));
        s[23] = decryptString(toXorChars(""));
        s[24] = decryptString(toXorChars(""));
        s[25] = decryptString(toXorChars(""));
        s[26] = decryptString(toXorChars(""));
        s[27] = decryptString(toXorChars(""));
        s[28] = decryptString(toXorChars(""));
        s[29] = decryptString(toXorChars(""));
        s[30] = decryptString(toXorChars(""));
        s[31] = decryptString(toXorChars(""));
        s[32] = decryptString(toXorChars(""));
        s[33] = decryptString(toXorChars(""));
        s[34] = decryptString(toXorChars(""));
        s[35] = decryptString(toXorChars(""));
        s[36] = decryptString(toXorChars(""));
        s[37] = decryptString(toXorChars(""));
        s[38] = decryptString(toXorChars(""));
        s[39] = decryptString(toXorChars(""));
        s[40] = decryptString(toXorChars(""));
        s[41] = decryptString(toXorChars(""));
        s[42] = decryptString(toXorChars(""));
        s[43] = decryptString(toXorChars(""));
        s[44] = decryptString(toXorChars(""));
        s[45] = decryptString(toXorChars(""));
        s[46] = decryptString(toXorChars(""));
        s[47] = decryptString(toXorChars(""));
        s[48] = decryptString(toXorChars(""));
        s[49] = decryptString(toXorChars(""));
        s[50] = decryptString(toXorChars(""));
        s[51] = decryptString(toXorChars(""));
        s[52] = decryptString(toXorChars(""));
        s[53] = decryptString(toXorChars(""));
        s[54] = decryptString(toXorChars(""));
        s[55] = decryptString(toXorChars(""));
        s[56] = decryptString(toXorChars(""));
        s[57] = decryptString(toXorChars(""));
        s[58] = decryptString(toXorChars(""));
        s[59] = decryptString(toXorChars(""));
        s[60] = decryptString(toXorChars(""));
        s[61] = decryptString(toXorChars(""));
        s[62] = decryptString(toXorChars(""));
        s[63] = decryptString(toXorChars(""));
        s[64] = decryptString(toXorChars(""));
        s[65] = decryptString(toXorChars(""));
        s[66] = decryptString(toXorChars(""));
        s[67] = decryptString(toXorChars(""));
        s[68] = decryptString(toXorChars(""));
        s[69] = decryptString(toXorChars(""));
        s[70] = decryptString(toXorChars(""));
        s[71] = decryptString(toXorChars(""));
        s[72] = decryptString(toXorChars(""));
        s[73] = decryptString(toXorChars(""));
        s[74] = decryptString(toXorChars(""));
        s[75] = decryptString(toXorChars(""));
        s[76] = decryptString(toXorChars(""));
        s[77] = decryptString(toXorChars(""));
        s[78] = decryptString(toXorChars(""));
        s[79] = decryptString(toXorChars(""));
        s[80] = decryptString(toXorChars(""));
        s[81] = decryptString(toXorChars(""));
        s[82] = decryptString(toXorChars(""));
        s[83] = decryptString(toXorChars(""));
        s[84] = decryptString(toXorChars(""));
        s[85] = decryptString(toXorChars(""));
        s[86] = decryptString(toXorChars(""));
        s[87] = decryptString(toXorChars(""));
        stringTable = s;
        logger = Logger.getLogger(decryptString(toXorChars("")));
    }
    /**
     * Copies the source string into a new char array. Only a one-character array gets an extra XOR
     * of 0x48 before decoding.
     */
    private static char[] toXorChars(final String sourceName)
    {
        char arrayOfChar[] = sourceName.toCharArray();
        if (arrayOfChar.length == 1)
            arrayOfChar[0] ^= 0x48;
        return arrayOfChar;
    }
    /**
     * XORs each char in place with one of five constants, chosen by its position modulo 5. For
     * example, position 7 gives 7 % 5 = 2 and uses 0x3B, and position 9 falls to the default and
     * uses 0x48.
     */
    private static String decryptString(final char c[])
    {
        int w = c.length, x = w;
        for (int z = 0; x > z; z++) {
            final int y = c[z];
            switch (z % 5) {
                case 0: c[z] = (char)(y ^ 0x4D); break;
                case 1: c[z] = (char)(y ^ 0x72); break;
                case 2: c[z] = (char)(y ^ 0x3B); break;
                case 3: c[z] = (char)(y ^ 0x7); break;
                default: c[z] = (char)(y ^ 0x48);
            }
        }
        // The result is interned, so equal table entries and keys are the same String instance.
        return (new String(c)).intern();
    }    
}
