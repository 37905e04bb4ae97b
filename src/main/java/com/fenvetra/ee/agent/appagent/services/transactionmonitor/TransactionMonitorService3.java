/*
 * Sets up and runs transaction monitoring inside the agent. It registers the entry and exit point
 * handlers with one shared TransactionMonitor, copies limits and switches from the service
 * configuration into static volatile fields, and updates them when property, XML or controller
 * configuration changes arrive. The methods expect the order setServiceContext, configure, start,
 * allServicesStarted, because each one uses state the one before it set: the service context, the
 * demarcator, the BCI engine and the config updater. A demarcator and an active configurator are
 * chosen by primaryModeEnabled and can be rebuilt later. Instrumented code reads the shared state
 * through static getters, so it never needs the instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BooleanThreadLocalHolder;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.ConfigProperties;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DefaultMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorAdapter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AppAgentExitCallResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchRuleLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfigUpdater;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfigFileLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointConfigurer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointStore;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfig;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.LoggingErrorHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointTypeRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.EntryPointTypeRegistry;
import com.fenvetra.ee.util.XmlException;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * One instance acts as the kernel service and as a listener for property, config-data and XML
 * changes. Most of its state is static, so every instance and every static getter sees the same
 * handlers, hub and flags.
 */
public class TransactionMonitorService3 implements AgentService, ServicePropertyListener, ConfigChangeListener, ConfigListener {
    static final String stringConstant2;
	/**
	 * Holds the service's property keys and log message prefixes, all filled by the static block.
	 * Each index is reused wherever that key is needed. For example, the key read in configure,
	 * the name tested in servicePropertyChanged and the entry in the registration list must use
	 * the same index to refer to the same property.
	 */
	private static final String[] messageTexts = new String[113];

    static {
        // Static initialisation runs in textual order. This block and the logger must stay above
        // the transactionMonitor field, because createTransactionMonitor reads messageTexts[93]
        // and the logger while that field is being initialised.
        stringConstant2 = decodeString(toCharBuffer(""));
        messageTexts[0] = decodeString(toCharBuffer(""));
        messageTexts[1] = decodeString(toCharBuffer(""));
        messageTexts[2] = decodeString(toCharBuffer(""));
        messageTexts[3] = decodeString(toCharBuffer(""));
        messageTexts[4] = decodeString(toCharBuffer(""));
        messageTexts[5] = decodeString(toCharBuffer(""));
        messageTexts[6] = decodeString(toCharBuffer(""));
        messageTexts[7] = decodeString(toCharBuffer(""));
        messageTexts[8] = decodeString(toCharBuffer(""));
        messageTexts[9] = decodeString(toCharBuffer(""));
        messageTexts[10] = decodeString(toCharBuffer(""));
        messageTexts[11] = decodeString(toCharBuffer(""));
        messageTexts[12] = decodeString(toCharBuffer(""));
        messageTexts[13] = decodeString(toCharBuffer(""));
        messageTexts[14] = decodeString(toCharBuffer(""));
        messageTexts[15] = decodeString(toCharBuffer(""));
        messageTexts[16] = decodeString(toCharBuffer(""));
        messageTexts[17] = decodeString(toCharBuffer(""));
        messageTexts[18] = decodeString(toCharBuffer(""));
        messageTexts[19] = decodeString(toCharBuffer(""));
        messageTexts[20] = decodeString(toCharBuffer(""));
        messageTexts[21] = decodeString(toCharBuffer(""));
        messageTexts[22] = decodeString(toCharBuffer(""));
        messageTexts[23] = decodeString(toCharBuffer(""));
        messageTexts[24] = decodeString(toCharBuffer(""));
        messageTexts[25] = decodeString(toCharBuffer(""));
        messageTexts[26] = decodeString(toCharBuffer(""));
        messageTexts[27] = decodeString(toCharBuffer(""));
        messageTexts[28] = decodeString(toCharBuffer(""));
        messageTexts[29] = decodeString(toCharBuffer(""));
        messageTexts[30] = decodeString(toCharBuffer(""));
        messageTexts[31] = decodeString(toCharBuffer(""));
        messageTexts[32] = decodeString(toCharBuffer(""));
        messageTexts[33] = decodeString(toCharBuffer(""));
        messageTexts[34] = decodeString(toCharBuffer(""));
        messageTexts[35] = decodeString(toCharBuffer(""));
        messageTexts[36] = decodeString(toCharBuffer(""));
        messageTexts[37] = decodeString(toCharBuffer(""));
        messageTexts[38] = decodeString(toCharBuffer(""));
        messageTexts[39] = decodeString(toCharBuffer(""));
        messageTexts[40] = decodeString(toCharBuffer(""));
        messageTexts[41] = decodeString(toCharBuffer(""));
        messageTexts[42] = decodeString(toCharBuffer(""));
        messageTexts[43] = decodeString(toCharBuffer(""));
        messageTexts[44] = decodeString(toCharBuffer(""));
        messageTexts[45] = decodeString(toCharBuffer(""));
        messageTexts[46] = decodeString(toCharBuffer(""));
        messageTexts[47] = decodeString(toCharBuffer(""));
        messageTexts[48] = decodeString(toCharBuffer(""));
        messageTexts[49] = decodeString(toCharBuffer(""));
        messageTexts[50] = decodeString(toCharBuffer(""));
        messageTexts[51] = decodeString(toCharBuffer(""));
        messageTexts[52] = decodeString(toCharBuffer(""));
        messageTexts[53] = decodeString(toCharBuffer(""));
        messageTexts[54] = decodeString(toCharBuffer(""));
        messageTexts[55] = decodeString(toCharBuffer(""));
        messageTexts[56] = decodeString(toCharBuffer(""));
        messageTexts[57] = decodeString(toCharBuffer(""));
        messageTexts[58] = decodeString(toCharBuffer(""));
        messageTexts[59] = decodeString(toCharBuffer(""));
        messageTexts[60] = decodeString(toCharBuffer(""));
        messageTexts[61] = decodeString(toCharBuffer(""));
        messageTexts[62] = decodeString(toCharBuffer(""));
        messageTexts[63] = decodeString(toCharBuffer(""));
        messageTexts[64] = decodeString(toCharBuffer(""));
        messageTexts[65] = decodeString(toCharBuffer(""));
        messageTexts[66] = decodeString(toCharBuffer(""));
        messageTexts[67] = decodeString(toCharBuffer(""));
        messageTexts[68] = decodeString(toCharBuffer(""));
        messageTexts[69] = decodeString(toCharBuffer(""));
        messageTexts[70] = decodeString(toCharBuffer(""));
        messageTexts[71] = decodeString(toCharBuffer(""));
        messageTexts[72] = decodeString(toCharBuffer(""));
        messageTexts[73] = decodeString(toCharBuffer(""));
        messageTexts[74] = decodeString(toCharBuffer(""));
        messageTexts[75] = decodeString(toCharBuffer(""));
        messageTexts[76] = decodeString(toCharBuffer(""));
        messageTexts[77] = decodeString(toCharBuffer(""));
        messageTexts[78] = decodeString(toCharBuffer(""));
        messageTexts[79] = decodeString(toCharBuffer(""));
        messageTexts[80] = decodeString(toCharBuffer(""));
        messageTexts[81] = decodeString(toCharBuffer(""));
        messageTexts[82] = decodeString(toCharBuffer(""));
        messageTexts[83] = decodeString(toCharBuffer(""));
        messageTexts[84] = decodeString(toCharBuffer(""));
        messageTexts[85] = decodeString(toCharBuffer(""));
        messageTexts[86] = decodeString(toCharBuffer(""));
        messageTexts[87] = decodeString(toCharBuffer(""));
        messageTexts[88] = decodeString(toCharBuffer(""));
        messageTexts[89] = decodeString(toCharBuffer(""));
        messageTexts[90] = decodeString(toCharBuffer(""));
        messageTexts[91] = decodeString(toCharBuffer(""));
        messageTexts[92] = decodeString(toCharBuffer(""));
        messageTexts[93] = decodeString(toCharBuffer(""));
        messageTexts[94] = decodeString(toCharBuffer(""));
        messageTexts[95] = decodeString(toCharBuffer(""));
        messageTexts[96] = decodeString(toCharBuffer(""));
        messageTexts[97] = decodeString(toCharBuffer(""));
        messageTexts[98] = decodeString(toCharBuffer(""));
        messageTexts[99] = decodeString(toCharBuffer(""));
        messageTexts[100] = decodeString(toCharBuffer(""));
        messageTexts[101] = decodeString(toCharBuffer(""));
        messageTexts[102] = decodeString(toCharBuffer(""));
        messageTexts[103] = decodeString(toCharBuffer(""));
        messageTexts[104] = decodeString(toCharBuffer(""));
        messageTexts[105] = decodeString(toCharBuffer(""));
        messageTexts[106] = decodeString(toCharBuffer(""));
        messageTexts[107] = decodeString(toCharBuffer(""));
        messageTexts[108] = decodeString(toCharBuffer(""));
        messageTexts[109] = decodeString(toCharBuffer(""));
        messageTexts[110] = decodeString(toCharBuffer(""));
        messageTexts[111] = decodeString(toCharBuffer(""));
        messageTexts[112] = decodeString(toCharBuffer(""));
    }

	/**
	 * Holds the demarcator the hooks use, and installs or removes those hooks. getDemarcator reads
	 * the demarcator from here once an instance exists.
	 */
	final HookRegistry hookRegistry = new HookRegistry();
    static Logger logger = Logger.getLogger(decodeString(toCharBuffer("")));
	/**
	 * Indexed by ConfigKeys.indexOf of an entry point type and filled by
	 * AgentHelper.registerHandlers in the constructor. Types with no handler leave a null slot,
	 * which every loop here skips.
	 */
	public static final EntryPointHandler[] entryPointHandlers = new EntryPointHandler[EntryPointTypeRegistry.size()];
	/**
	 * Indexed the same way for exit point types and sized by the exit point registry. The same
	 * array object is handed to the hub, so later writes to a slot are visible there too.
	 */
	public static final ExitPointDiscoverer[] exitPointHandlers = new ExitPointDiscoverer[ExitPointTypeRegistry.getTypeCount()];
	/**
	 * Exit point handlers keyed by a name instead of a type index. loadAndApplyConfig starts every
	 * value without a null check, so only non-null handlers may be stored here.
	 */
	public static final ActiveRequestMap<String, ExitPointDiscoverer> namedHandlers =
       new ActiveRequestMap<String, ExitPointDiscoverer>();
	/**
	 * The single hub shared by all instances and static getters. It is built during class
	 * initialisation, so the optional custom class named by the property must be loadable at that
	 * point.
	 */
	static final TransactionMonitor transactionMonitor = createTransactionMonitor();
    /**
     * Set by setServiceContext. configure, start and allServicesStarted all dereference it, so it
     * must be set before any of them runs.
     */
    ServiceContext serviceContext;
    /**
     * The service configuration passed to configure. servicePropertyChanged also writes some raw
     * values back into its property map.
     */
    ConfigData configuration;
	String configFilePath;
	/**
	 * Set in start. allServicesStarted calls transactionConfig.start(), so that method needs start
	 * to have run first.
	 */
	private static TransactionMonitorConfigUpdater transactionConfig;
	private static AppAgentExitCallResolver exitCallHandler;
	/**
	 * Assigned only in start. setServiceContext reads the engine into a local of the same name, so
	 * this field stays null until start.
	 */
	IBciEngine bciEngine;
	/**
	 * Read from configuration in configure and false when absent. start activates the agent helper
	 * only when it is true.
	 */
	private boolean serviceEnabled;
	/**
	 * Replaced by initDemarcator and by switchDemarcator. getTransactionContext dereferences it
	 * directly, so that method needs configure to have run.
	 */
	static TransactionContext demarcator;
    private final AgentHelper agentHelper;
    private final EUMRuleManager eumHandler;
    private final TransactionMonitorBindings serviceInitializer;
    /**
     * Sent back by applyRequestOptions. It holds -1 until updateRules receives an application
     * configuration carrying a timestamp.
     */
    private long lastModificationTimestamp = -1L;
	/**
	 * Built by initActiveConfigurator. servicePropertyChanged forwards the two host properties to
	 * whichever configurator is current when a change arrives.
	 */
	static TransactionDataEntry activeConfigurator;
	/**
	 * Assigned only on the primary-mode path of initActiveConfigurator. The discovery path leaves
	 * it as it was.
	 */
	static TransactionConfigManager activeMonitor;
	static TransactionMonitorConfigurator commonHelper;

    /**
     * Chooses between the adapter and DefaultMonitor demarcators, and between the call argument
     * capture and discovery configurators.
     */
    public static volatile boolean primaryModeEnabled = true;
    /**
     * Changed only through the property handled in servicePropertyChanged. configure does not read
     * it.
     */
    public static volatile boolean responseTimeEnabled = true;
    /**
     * One slot per exit point type, using the ConfigKeys index. parseExitPointList replaces the
     * whole array in one volatile write, so readers see either the old set or the new one, never a
     * mix. All slots start false.
     */
    public static volatile boolean[] exitPointEnabled = new boolean[ConfigKeys.sizeOf(TransactionExitPointType.class)];
    /**
     * Both hosts are kept so that initActiveConfigurator can replay them to a configurator built
     * after the property arrived.
     */
    private String primaryHost;
    private String secondaryHost;
    public static volatile boolean dataCollectionEnabled = true;
    /** Exit point types whose calls are timed with the precise clock. */
    public static volatile boolean[] preciseTimingEnabled = new boolean[TransactionExitPointType.values().length];
    private static volatile boolean earlyExclusionEnabled = true;
    private static volatile boolean socketMonitoringEnabled = false;
	private static volatile boolean autoDiscoveryEnabled = true;
    /**
     * Null when the configuration has no value for it. Later property changes with an empty value
     * leave it untouched.
     */
    private static volatile String runtimeId;
    private static volatile boolean appEnabled = false;
    private static volatile boolean trackingDisabled;
    private static volatile boolean forceEnabled = false;
    private static volatile boolean developmentMode = false;
    /**
     * These defaults stand until configure or a property change supplies a value. Both pass the
     * current value as the parse fallback, so a fallback keeps the previous limit instead of
     * resetting it.
     */
    private static volatile int maxTransactions = 500;
    private static volatile int maxErrors = 50;
    private static volatile boolean crossAppCorrelationEnabled = false;
    private static volatile boolean sqlCaptureEnabled = false;
    private static volatile boolean reportingEnabled = false;
    private static volatile int maxCallGraphDepth = 100;
    private static volatile int maxExitCalls = 50;
    private static volatile int maxSegments = 500;
    private static volatile int maxEntryPoints = 200;
    private static volatile int maxTraceSize = 500;
    /**
     * Fetched lazily by isCrossAppCorrelationEnabled on its first call, then reused.
     */
    private static volatile IConfigurationChannel configurationChannel;
	private static volatile boolean providerDisabled;
	private static volatile boolean detailMode;
	/**
	 * Created in allServicesStarted unless providerDisabled is set, so it is null before then.
	 * configure and servicePropertyChanged push detailMode into it only when it exists.
	 */
	private static volatile MonitorInfoSource infoProvider;
	/**
	 * Counters seeded with 300 and 60. configure and servicePropertyChanged overwrite them, using
	 * each counter's current value as the parse fallback.
	 */
	private static final SimpleLongCounter shortTimer = new SimpleLongCounter(300L);
	private static final SimpleLongCounter longTimer = new SimpleLongCounter(60L);
	private static volatile boolean debugFlag = false;
	private static volatile Map<String, String> configProperties;
	/**
	 * elementReceived marks it changed and then notifies every observer added through addObserver
	 * with the config change event.
	 */
	private static final EventObservable observers = new EventObservable();
	/**
	 * Set by setServiceContext from the service context's agent instance, or directly through
	 * setAgentContext.
	 */
	private static AgentContext agentContext;
	/**
	 * Written at the end of every constructor run, so the most recently built instance wins.
	 * getInstance reads it with double-checked locking.
	 */
	private static volatile TransactionMonitorService3 instance;

	/** The agent's event service (jmxservice's pool limits, the safety checks' diagnostic events); null before init. */
	public CommonServices getEventService() {
		return serviceContext != null ? serviceContext.getCommonServices() : null;
	}

	/** Whether the monitor's info provider runs (started, and not disabled by the agent's configuration). */
	public boolean isInfoProviderEnabled() {
		return infoProvider != null && !providerDisabled;
	}

	/** The exit call record of the thread's current call frame (its transaction, else its caller trace entry). */
	public TransactionRecord getCurrentExitCallState() {
		TransactionMonitor hub = getTransactionMonitor();
		ExitCallFrame frame = hub.getCurrentTransaction();
		// With no transaction on the current thread, the caller trace entry is used instead. The
		// result is null when neither exists.
		if (frame == null) {
			frame = hub.getCallerTraceEntry();
		}
		return frame != null ? frame.getRecord() : null;
	}

	/** The service; made on first use when the kernel has not created it (it is then not started). */
	public static TransactionMonitorService3 getInstance() {
		// Reads the volatile field once, so the fast path costs a single read when the service
		// already exists.
		TransactionMonitorService3 service = instance;
		if (service == null) {
			synchronized (TransactionMonitorService3.class) {
				if (instance == null) {
					// The constructor assigns instance itself, so the new object is not stored
					// here. It is read back on the next line, still under the lock.
					new TransactionMonitorService3();
				}
				service = instance;
			}
		}
		return service;
	}

	private static TransactionMonitor createTransactionMonitor() {
        // The property may name a TransactionMonitor subclass. When it is absent the default
        // monitor is built.
        String className = ConfigProperties.getProperty(messageTexts[93]);
		if (className != null) {
			try {
				// The class is loaded with this class's loader and initialised. A load failure, a
				// constructor failure or a failed cast is caught below and logged, and the default
				// monitor is used.
				return (TransactionMonitor) ReflectionUtil.newInstance(ReflectionUtil.loadClass(className, true, TransactionMonitorService3.class.getClassLoader()));
			} catch (Exception e) {
				// Fall back to the default TransactionMonitor
                logger.error(messageTexts[95] + className + messageTexts[94], e);
			}
		} 
		return new TransactionMonitor();
	}

	public static AgentContext getAgentContext() {
		return agentContext;
	}

	public static void setAgentContext(AgentContext ctx) {
		agentContext = ctx;
	}


	public TransactionMonitorService3() {
		// Fills the static handler arrays and the named map, then passes them along with the hub.
		// Because these are shared static structures, every construction registers into the same
		// arrays again.
		AgentHelper.registerHandlers(TransactionMonitorService3.entryPointHandlers, TransactionMonitorService3.exitPointHandlers, TransactionMonitorService3.namedHandlers, transactionMonitor);
		// Passes the array objects themselves, so the hub reads whatever the slots hold at the
		// time of each call.
		getTransactionMonitor().setExitPointHandlers(exitPointHandlers);
        getTransactionMonitor().setNamedExitPointHandlers(namedHandlers);

        hookRegistry.setTransactionMonitor(getTransactionMonitor());
		// The helper is built with a reference to this instance, so the instance must be usable
		// before instance is published.
		agentHelper = new AgentHelper(this);
		eumHandler = new EUMRuleManager();
        serviceInitializer = new TransactionMonitorBindings();
		// The interceptors find the hub as their agent context (AbstractBciInterceptor.initAgentContext)
		AbstractBciInterceptor.setContextProvider(TransactionMonitorService3::getTransactionMonitor);
		// Published last, so getInstance and the static getters never see an instance whose final
		// fields are unset.
		instance = this;
	}


	public String getName() {
		// This name also keys the config-data and property listener registrations made in
		// configure.
		return messageTexts[80];
	}

    public void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
		// Assumes the agent instance is an AgentContext. Any other type makes this cast throw.
		agentContext = (AgentContext) serviceContext.getAgentInstance();
        CommonServices commonServices = serviceContext.getCommonServices();
        SnapshotManager snapshotManager = (SnapshotManager) serviceContext.getService(SnapshotManager.class);
        // A local variable, not the field. The field is only set in start, but the hub and the
        // helper receive the engine here.
        IBciEngine bciEngine = (IBciEngine) serviceContext.getService(IBciEngine.class);
        transactionMonitor.initialize(serviceContext, agentContext, commonServices, snapshotManager, serviceContext.getKernel().getConfigManager(), bciEngine, serviceContext.getEnvironmentInfo());
        agentHelper.setBciEngine(bciEngine);
    }

	public void configure(ConfigData configuration) throws AgentInitException {
        // Captured before the properties are read. Only this captured value decides the toggle at
        // the end of the method.
        int controlLevel = AgentFlags.level;
        this.configuration = configuration;
		transactionMonitor.configure(configuration);

		// Every property below is read with a default. Booleans default to a fixed value, and
		// integers and counters default to their current value.
		serviceEnabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[78]), false);

        primaryModeEnabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[48]), true);
        logger.info(messageTexts[77] + primaryModeEnabled);

        dataCollectionEnabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[37]), true);
        logger.info(messageTexts[69] + dataCollectionEnabled);

        autoDiscoveryEnabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[55]), true);
        logger.info(messageTexts[74] + autoDiscoveryEnabled);

        runtimeId = configuration.getProperties().get(messageTexts[61]);
        logger.info(messageTexts[70] + runtimeId);

        appEnabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[8]), false);
        logger.info(messageTexts[64] + appEnabled);

		trackingDisabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[21]), false);
		logger.info(messageTexts[76] + Boolean.toString(trackingDisabled));

        maxTransactions = StringUtils.parseInt(configuration.getProperties().get(messageTexts[49]), maxTransactions);
        logger.info(messageTexts[66] + Integer.toString(maxTransactions));

        maxErrors = StringUtils.parseInt(configuration.getProperties().get(messageTexts[36]), maxErrors);
        logger.info(messageTexts[79] + Integer.toString(maxErrors));

        // The default given here is true, while the field starts false. After configure, a missing
        // key therefore enables correlation.
        crossAppCorrelationEnabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[53]), true);
        logger.info(messageTexts[75] + crossAppCorrelationEnabled);

        sqlCaptureEnabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[3]), false);
        logger.info(messageTexts[87] + sqlCaptureEnabled);

        maxCallGraphDepth = StringUtils.parseInt(configuration.getProperties().get(messageTexts[11]), maxCallGraphDepth);
        logger.info(messageTexts[81] + Integer.toString(maxCallGraphDepth));

        maxExitCalls = StringUtils.parseInt(configuration.getProperties().get(messageTexts[22]), maxExitCalls);
        logger.info(messageTexts[88] + Integer.toString(maxExitCalls));

        maxSegments = StringUtils.parseInt(configuration.getProperties().get(messageTexts[19]), maxSegments);
        logger.info(messageTexts[67] + Integer.toString(maxSegments));

        maxEntryPoints = StringUtils.parseInt(configuration.getProperties().get(messageTexts[42]), maxEntryPoints);
        logger.info(messageTexts[84] + Integer.toString(maxEntryPoints));

        maxTraceSize = StringUtils.parseInt(configuration.getProperties().get(messageTexts[10]), maxTraceSize);
        logger.info(messageTexts[73] + Integer.toString(maxTraceSize));

        providerDisabled = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[65]), false);
        logger.info(messageTexts[86] + providerDisabled);

		detailMode = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[13]), false);
		logger.info(messageTexts[83] + detailMode);
		// On the first configure the provider does not exist yet, so only a later configure can
		// update a running provider here.
		if (infoProvider != null) {
			infoProvider.setDetailMode(detailMode);
		}

        long st = StringUtils.parseLong(configuration.getProperties().get(messageTexts[39]), shortTimer.get());
		shortTimer.set(st);
		logger.info(messageTexts[85] + Long.toString(st));

        long lt = StringUtils.parseLong(configuration.getProperties().get(messageTexts[7]), longTimer.get());
		longTimer.set(lt);
		logger.info(messageTexts[71] + Long.toString(lt));

		debugFlag = StringUtils.parseBoolean(configuration.getProperties().get(messageTexts[82]), false);
		logger.info(messageTexts[68] + Boolean.toString(debugFlag));

		// Runs after primaryModeEnabled and the configuration are set, because initDemarcator
		// reads both, along with the service context.
		initDemarcator();

        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(messageTexts[80], this);

        MatchRuleLoader matchRuleLoader = new MatchRuleLoader(configuration.getServiceConfig());
		// Only the names in this list reach servicePropertyChanged through this registration, so a
		// new branch there needs its key added here as well. The entry at index 72 has no branch
		// there and is only logged.
		serviceContext.getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(getName(),
                new String[]{
                    messageTexts[9], messageTexts[34], messageTexts[54], messageTexts[48], messageTexts[33], messageTexts[18],
                    messageTexts[47], messageTexts[37], messageTexts[55], messageTexts[61], messageTexts[8], messageTexts[21], messageTexts[29],
                    messageTexts[49], messageTexts[12], messageTexts[15], messageTexts[60], messageTexts[59], messageTexts[62],
                    messageTexts[25], messageTexts[36], messageTexts[53], messageTexts[50], messageTexts[40], messageTexts[11],
                    messageTexts[22], messageTexts[72], messageTexts[19], messageTexts[42], messageTexts[10], messageTexts[39],
                    messageTexts[7]
                }, this);
        // The match rule loader and this service both receive agent XML config changes under the
        // service name.
        serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(getName(), matchRuleLoader);
        serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(getName(), this);


        eumHandler.configure(configuration);
		serviceInitializer.applyConfig(configuration);
		// Runs last because it starts the bindings and passes the configuration to the demarcator
		// chosen by initDemarcator above.
		initializeComponents();


        // A nonzero level flips AgentFlags.toggle. start reads that toggle to decide whether to
        // raise the level.
        if (controlLevel != 0)
            AgentFlags.toggle = !AgentFlags.toggle;

    }

	private void initDemarcator() {
		// In primary mode the adapter is built and installed. With level zero the method returns
		// here; otherwise it falls through and DefaultMonitor replaces the adapter.
		if (primaryModeEnabled) {
			demarcator = new TransactionMonitorAdapter(serviceContext.getKernel()
                    .getConfigManager(), serviceContext.getEnvironmentInfo(), configuration, transactionMonitor);
			logger.info(messageTexts[99]);
            if (AgentFlags.level == 0) {
            	hookRegistry.setDemarcator(demarcator);
            	return;
            }
		}
		// Reached in non-primary mode, or in primary mode with a nonzero level. Either way the
		// registry ends up holding this DefaultMonitor.
		demarcator = new DefaultMonitor(serviceContext.getKernel().getConfigManager(), serviceContext.getEnvironmentInfo(), configuration, transactionMonitor);
		logger.info(messageTexts[100]);
		hookRegistry.setDemarcator(demarcator);
	}

	private void initializeComponents() {
        int controlLevel = AgentFlags.level;
        IConfigManager configManager = serviceContext.getKernel().getConfigManager();
		// Initialises each registered entry point handler and skips null slots. With a nonzero
		// level the loop stops after the first array element.
		for (EntryPointHandler curHandler : entryPointHandlers) {
            {
				if (curHandler != null) {
					curHandler.init(configuration, configManager);
				}
			}
            if (controlLevel != 0) break;
		}

		// Does the same for the exit point handlers, and stops after the first element under the
		// same condition.
		for (ExitPointDiscoverer curHandler : exitPointHandlers) {
            {
                if (curHandler != null) {
                    curHandler.init(configuration, configManager);
                }
            }
            if (controlLevel != 0) break;
        }

		this.eumHandler.init(configuration, configManager);

		serviceInitializer.start();
		// The demarcator receives the configuration only after every handler, the EUM manager and
		// the bindings have been initialised.
		demarcator.onConfigChanged(configuration, configManager);
    }

	public void start() throws StartException {
        int controlLevel = AgentFlags.level;
		// This is the first place the bciEngine field is set. allServicesStarted and the property
		// handlers that use the engine rely on it.
		bciEngine = (IBciEngine) this.serviceContext.getService(IBciEngine.class);
		AgentHelper.initialize(this);

		// Stores the updater in the static field read by getTransactionConfig and
		// allServicesStarted, and keeps a local reference for registration.
		TransactionMonitorConfigUpdater multiEntryConfig = transactionConfig = new TransactionMonitorConfigUpdater(
                this,
                this.bciEngine,
                TransactionMonitorService3.entryPointHandlers,
                new InfoPointConfigurer(this.bciEngine),
                new ExitPointManager(bciEngine, serviceContext)
        );

        ExitCallRegistry exitCallRegistry = getTransactionMonitor().getExitCallRegistry();

        AppAgentExitCallResolver callHandler = exitCallHandler = new AppAgentExitCallResolver(exitCallRegistry);

        // Both listeners are registered with the kernel under their own names, apart from this
        // service's own registration.
        registerConfigListener(messageTexts[96], multiEntryConfig);
        registerConfigListener(messageTexts[97], callHandler);

		// With the service disabled, the handlers stay configured but the agent helper is never
		// activated.
		if (this.serviceEnabled) {
			agentHelper.activate();
		}

        demarcator.start();

        // Raises the level to one above the value captured at the start of the method, only when
        // configure has flipped the toggle on.
        if (AgentFlags.toggle) {
            AgentFlags.level = ++controlLevel;
        }
	}

    public void registerConfigListener(String name, ConfigListener listener) {
        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(name, listener);
    }

	public String getConfigFilePath() {
		return AgentHelper.getConfigFilePath(this);
	}

	public void stop() throws StopException {
		// Disables the hub and removes the hooks before shutting down the demarcator. The
		// demarcator is null if configure never ran.
		hotDisable();
		if (demarcator != null) {
			demarcator.shutdown();
		}
	}

	/**
	 * @param ept
	 * @return the handler registered for the given entry point type
	 */
	public static EntryPointHandler getEntryPointHandler(TransactionEntryPointType ept) {
		// Returns null when no handler was registered for the type.
		return entryPointHandlers[ConfigKeys.indexOf(ept)];
	}

	public static TransactionMonitor getTransactionMonitor() {
		return transactionMonitor;
	}

	public static ITransactionDemarcator getDemarcator() {
		TransactionMonitorService3 service = instance;
		// Before any instance exists it falls back to the static field, which is itself null until
		// configure runs.
		return service != null ? service.hookRegistry.getDemarcator() : demarcator;
	}

	public static TransactionContext3 getTransactionContext() {
		// Needs a demarcator, so it throws until configure has built one.
		return demarcator.getCurrentContext();
	}
	
	
	public static String getComponentIdString() {
		// These four identity getters read the hub's configuration channel, so they need the hub
		// to have one.
		return getTransactionMonitor().getConfigurationChannel().getComponentIDString(); 
	}
	
	public static String getServerId() {
		return getTransactionMonitor().getConfigurationChannel().getServerID(); 
	}

	public static long getComponentId() {
		return getTransactionMonitor().getConfigurationChannel().getComponentID(); 
	}

	public static long getNodeId() {
		return getTransactionMonitor().getConfigurationChannel().getNodeID(); 
	}

	/** Whether excluded business transactions are dropped before their entry point is named. */
	public static boolean isEarlyExclusionEnabled() {
		return earlyExclusionEnabled;
	}

	/** Whether socket reads and writes are counted for running transactions. */
	public static boolean isSocketMonitoringEnabled() {
		return socketMonitoringEnabled;
	}

	/** The kernel's shutdown flag (the kernel's service context): an app server's shutdown sets it. */
	public com.fenvetra.ee.agent.appagent.kernel.AgentKernel getShutdownMonitor() {
		// Treats the service context as the kernel. It returns null before setServiceContext, and
		// the cast throws when the context is of another type.
		return (com.fenvetra.ee.agent.appagent.kernel.AgentKernel) serviceContext;
	}

	public static ServiceContext getServiceContext() {
		TransactionMonitorService3 service = instance;
		// Null-safe: returns null when no instance exists yet.
		return service != null ? service.serviceContext : null;
	}

	public static IConfigManager getConfigManager() {
		ServiceContext context = getServiceContext();
		// Null until a service context has been set.
		return context != null ? context.getKernel().getConfigManager() : null;
	}

	public static TransactionMonitorConfigUpdater getTransactionConfig() {
		return transactionConfig;
	}

	public void allServicesStarted() {
		// An uninitialised channel is only logged. Startup continues either way.
		if (!getTransactionMonitor().getConfigurationChannel().isInitialized()) {
            logger.info(messageTexts[112]);
		}

		// Load the XML config file and apply it.
		loadAndApplyConfig();
		// Instrumentation is committed only after loadAndApplyConfig has configured and started
		// every handler with the engine.
		initializeKernel();

		// Needs start to have run, since start creates transactionConfig.
		transactionConfig.start();

		reinitializeMonitoring();

		commonHelper = new TransactionMonitorConfigurator(bciEngine, serviceContext);
        commonHelper.configure(configuration, serviceContext.getKernel().getConfigManager());
		commonHelper.start();

		if (!providerDisabled) {
			// The new provider receives the current detailMode, because earlier configure calls
			// found no provider to update.
			infoProvider = new TransactionMonitorInfoProvider(logger, getTransactionMonitor());
			infoProvider.setDetailMode(detailMode);
		}

        TransactionStatsReporter.resume();
    }

	void reinitializeMonitoring() {
        logger.info(messageTexts[63] + primaryModeEnabled);
		// The configurator is rebuilt before the demarcator check, and both follow
		// primaryModeEnabled.
		initActiveConfigurator();
		switchDemarcator();
	}

	void switchDemarcator() {
		try {
			// Only switch when the current demarcator does not match the configured mode.
			boolean primaryMode = primaryModeEnabled;
			// Example: when primary mode is on but a DefaultMonitor is installed, it is shut down
			// and an adapter is built with its active and completed counts. When the types already
			// match the mode, nothing happens.
			if ((primaryMode && demarcator instanceof DefaultMonitor) ||
				(!primaryMode && demarcator instanceof TransactionMonitorAdapter)) {
				int interceptCounts = demarcator.getActiveCount();
				int completedCounts = demarcator.getCompletedCount();
				demarcator.shutdown();
				if (primaryMode) {
					// The counts carry over, so the new demarcator continues from the old totals.
					demarcator = new TransactionMonitorAdapter(serviceContext.getKernel().getConfigManager(), serviceContext.getEnvironmentInfo(), interceptCounts, completedCounts, transactionMonitor);
					hookRegistry.setDemarcator(demarcator);
                    logger.info(messageTexts[110]);
					// With a nonzero level the code falls through, and the adapter just installed
					// is replaced by a DefaultMonitor.
					if (AgentFlags.level == 0)
						return;
				}
				demarcator = new DefaultMonitor(serviceContext.getKernel().getConfigManager(), serviceContext.getEnvironmentInfo(), bciEngine, interceptCounts, completedCounts,
						transactionMonitor);
				hookRegistry.setDemarcator(demarcator);
                logger.info(messageTexts[111]);
			}
		} catch (Throwable t) {
			// Any failure is logged only when debug logging is on; otherwise it is silent. The old
			// demarcator may already be shut down by then.
			if (logger.isDebugEnabled()) {
                logger.error(messageTexts[109], t);
			}
		}
	}

	public void initActiveConfigurator() {
		setup:
		{
			// Primary mode builds the call argument capture configurator, reloaded with true, plus
			// a config manager. With level zero it then leaves the labelled block.
			if (primaryModeEnabled) {
				TransactionDataEntry entry = new CallArgumentCapture();
				entry.initialize(configuration, serviceContext.getKernel().getConfigManager());
				entry.onConfigChanged(configuration);
				entry.reload(bciEngine, true);
				activeConfigurator = entry;

				TransactionConfigManager configure = new TransactionConfigManager(getTransactionMonitor().getConfigurationChannel());
				configure.initialize(configuration, serviceContext.getKernel().getConfigManager(), bciEngine);
				activeMonitor = configure;

	            logger.info(messageTexts[107]);
				if (AgentFlags.level == 0)
					break setup;
			}
			// Discovery path, taken in non-primary mode or when the level is nonzero. Its reload
			// passes false.
			TransactionDataEntry entry = new TransactionDiscoveryService();
	        entry.initialize(configuration, serviceContext.getKernel().getConfigManager());
			entry.onConfigChanged(configuration);
			entry.reload(bciEngine, false);
			activeConfigurator = entry;

			logger.info(messageTexts[108]);
		}

		// A configurator built now has missed earlier host changes, so the stored non-empty hosts
		// are replayed to it before refresh.
		TransactionDataEntry configuredEntry = activeConfigurator;
		if (null != configuredEntry) {
			if (StringUtils.isNotEmpty(primaryHost)) {
				configuredEntry.servicePropertyChanged(getName(), messageTexts[18], primaryHost);
			}
			if (StringUtils.isNotEmpty(secondaryHost)) {
				configuredEntry.servicePropertyChanged(getName(), messageTexts[47], secondaryHost);
			}
            configuredEntry.refresh();
		}
	}

    /**
     * Whether the transaction monitor is switched on by its service configuration.
     */
    public boolean isEnabled() {
        return serviceEnabled;
    }

    boolean isEnabledProperty() {
        // Reads the raw value stored by servicePropertyChanged. Boolean.parseBoolean yields false
        // for null and for anything other than "true", ignoring case.
        return Boolean.parseBoolean(configuration.getProperties().get(messageTexts[9]));
    }

	private Document loadConfigDocument() throws XmlException, IOException, SAXException, ParserConfigurationException {
        Document doc = null;

		// Embedded mode parses the located config source without schema validation.
		if (AgentContext.getInstance().useEmbeddedConfig()) {
			doc = XmlUtil.parse(ConfigFileLocator.getConfigSource());
		} else {
			String fileName = getConfigFilePath();
			File file = new File(fileName);
			// Parses the resolved path when it exists. Otherwise it parses configFilePath. Both
			// branches validate against the schema named by messageTexts[92] and log parse
			// problems through the logger.
			if (file.exists()) {
                logger.info(messageTexts[89]);
				// Use the already determined path and file.
				doc = XmlUtil.parseValidated(fileName, messageTexts[92], new LoggingErrorHandler(logger));
                logger.info(messageTexts[91] + fileName + "");
			} else {
                logger.info(messageTexts[90]);
				doc = XmlUtil.parseValidated(configFilePath, messageTexts[92], new LoggingErrorHandler(logger));
                logger.info(messageTexts[91] + configFilePath + "");
			}
		}		
		return doc;
	}

	private void loadAndApplyConfig() {
        int controlLevel = AgentFlags.level;
		try {
			// Every failure while loading or applying the XML is wrapped in a RuntimeException
			// with one message, whatever its type.
			Document transactionMonitorDoc = loadConfigDocument();

			if (transactionMonitorDoc != null) {
				TransactionMonitorConfigFileLoader transactionMonitorConfigFileLoader = new TransactionMonitorConfigFileLoader(transactionMonitorDoc.getDocumentElement());
				EntryPointHandler[] curHandlers = TransactionMonitorService3.entryPointHandlers;
                int curHandlers_Length = curHandlers.length;
                {
                    int curHandlers_i = 0;
                    while (true) {
                        boolean curHandlerBoolean = curHandlers_i < curHandlers_Length;
                        EntryPointHandler curHandler = null;
                        if (curHandlerBoolean) {
                            curHandler = curHandlers[curHandlers_i];
                        } else {
                            break;
                        }
                        EntryPointHandler iCurHandler = curHandler;
                        {
                            if (iCurHandler != null) {
                                // Each non-null entry point handler reads its section from the
                                // shared file loader. With a nonzero level only the first element
                                // is visited.
                                iCurHandler.configure(transactionMonitorConfigFileLoader);
                            }
                        }
                        curHandlers_i++;
                        if (controlLevel != 0) break;
                    }
                }
			}
		} catch (XmlException e) {
			throw new RuntimeException(messageTexts[101], e);
		} catch (TransactionMonitorConfigException e) {
			throw new RuntimeException(messageTexts[101], e);
		} catch (Exception e) {
			throw new RuntimeException(messageTexts[101], e);
		}

		// Handlers are started only after all of them have been configured, and the entry points
		// start before the exit points.
		SnapshotManager snapshotManager = (SnapshotManager) serviceContext.getService(SnapshotManager.class);
		EntryPointHandler[] iHandlers = TransactionMonitorService3.entryPointHandlers;
		int iHandlers_Length = iHandlers.length;
		{
            int iHandlers_i = 0;
            while (true) {
                boolean iHandlerBoolean = iHandlers_i < iHandlers_Length;
                EntryPointHandler iHandler = null;
                if (iHandlerBoolean) {
                    iHandler = iHandlers[iHandlers_i];
                } else {
                    break;
                }

				{
					if (iHandler != null) {
						iHandler.start(bciEngine, snapshotManager);
					}
				}
                iHandlers_i++;
                if (controlLevel != 0) break;
            }
        }

        ExitPointDiscoverer[] iHandlers2 = TransactionMonitorService3.exitPointHandlers;
        int iHandlers2_Length = iHandlers2.length;
        {
            int iHandlers2_i = 0;
            while (true) {
                boolean iHandlers2Boolean = iHandlers2_i < iHandlers2_Length;
                ExitPointDiscoverer iHandler2 = null;
                if (iHandlers2Boolean) {
                    iHandler2 = iHandlers2[iHandlers2_i];
                } else {
                    break;
                }

                {
                    if (iHandler2 != null) {
                        iHandler2.start(this.bciEngine, snapshotManager);
                    }
                }
                iHandlers2_i++;
                if (controlLevel != 0) break;
            }
        }

        // Starts every named handler with the engine. The values are used without a null check.
        for (String handlerKey : (Collection<String>) (Collection) namedHandlers.keySet()) {
            {
                ExitPointDiscoverer componentHandler = namedHandlers.get(handlerKey);
                componentHandler.start(this.bciEngine, snapshotManager);
            }
            if (controlLevel != 0) break;
        }

		// The EUM manager, the bindings and the agent helper start only after every handler.
		eumHandler.start(bciEngine, snapshotManager);

		serviceInitializer.initialize(bciEngine);

		agentHelper.start();
    }

	public void hotDisable() {
        // The hub stops first, so no new work starts while the hooks are being removed and the
        // caches cleared.
        getTransactionMonitor().disable();
		hookRegistry.removeHooks();
		StrutsActionInterceptor.clearCaches();
		AgentHelper.reset();
		StrutsActionContext.clearCaches();
		logger.info(messageTexts[98]);
	}

	public void hotEnable() {
		// Reverses hotDisable: the hooks go back in before the hub is enabled again.
		hookRegistry.installHooks();
        getTransactionMonitor().enable();
	}


    /**
     * @param key
     * @param propertyName
     * @param value
     */
    public void servicePropertyChanged(String key, String propertyName,
                      String value) {
        int controlLevel = AgentFlags.level;
		// Every change is logged, including names with no branch below, which then have no further
		// effect.
		logger.info(messageTexts[58] + propertyName + messageTexts[1] + value);
        ServiceEndpointStore serviceEndpointStore = getTransactionMonitor().getServiceEndpointStore();
        // With level zero each matched branch returns, so at most one branch runs. Branches that
        // also need a non-empty value are skipped for an empty one, and the change then ends with
        // no effect.
        if (messageTexts[9].equals(propertyName)) {
            configuration.getProperties().put(propertyName, value);
            if (controlLevel == 0) return;
        }

        if (messageTexts[54].equals(propertyName)) {
            configuration.getProperties().put(propertyName, value);
            // In managed mode the value is stored but the helper is not refreshed, at any level.
            if (AgentContext.getInstance().isManagedMode())
                return;
            agentHelper.refresh();
            if (controlLevel == 0) return;
        }

        if (messageTexts[34].equals(propertyName)) {
            List<String> list = StringUtils.splitToList(value);
            // Replaces the engine's excluded classes with the split list. This needs start to have
            // set bciEngine.
            bciEngine.setExcludedClasses(list);
            if (controlLevel == 0) return;
        }

        // Ignored entirely in embedded-config mode. An empty value only logs a warning.
        if (messageTexts[48].equals(propertyName) && !AgentContext.getInstance().useEmbeddedConfig()) {
			if (StringUtils.isEmpty(value)) {
                logger.warn(messageTexts[2]);
                if (controlLevel == 0) return;
            }
            logger.info(messageTexts[52] + value + messageTexts[31]);
            // The current mode is the parse fallback. The result goes through AgentHelper rather
            // than being written to the flag here.
            setAgentEnabled(StringUtils.parseBoolean(value, primaryModeEnabled));
            if (controlLevel == 0) return;
		}
        if (messageTexts[33].equals(propertyName)) {
			parseExitPointList(value);
            if (controlLevel == 0) return;
        }

        if (messageTexts[18].equals(propertyName)) {
			// Stored so that a later rebuilt configurator can receive it, and forwarded to the
			// current one if it exists.
			primaryHost = value;
			TransactionDataEntry configuredEntry = activeConfigurator;
			if (null != configuredEntry) {
                configuredEntry.servicePropertyChanged(getName(), messageTexts[18], value);
			}
            if (controlLevel == 0) return;
        }

        if (messageTexts[47].equals(propertyName)) {
			secondaryHost = value;
			TransactionDataEntry configuredEntry = activeConfigurator;
			if (null != configuredEntry) {
                configuredEntry.servicePropertyChanged(getName(), messageTexts[47], value);
			}
            if (controlLevel == 0) return;
		}

        if (messageTexts[37].equals(propertyName)) {
            dataCollectionEnabled = StringUtils.parseBoolean(value, dataCollectionEnabled);
            logger.info(messageTexts[20] + dataCollectionEnabled);
            if (controlLevel == 0) return;
		}

        if (messageTexts[55].equals(propertyName)) {
            autoDiscoveryEnabled = StringUtils.parseBoolean(value, autoDiscoveryEnabled);
            logger.info(messageTexts[24] + autoDiscoveryEnabled);
            if (controlLevel == 0) return;
        }

        if (messageTexts[61].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            runtimeId = value;
            logger.info(messageTexts[14] + runtimeId);
            if (controlLevel == 0) return;
		}

        if (messageTexts[8].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            appEnabled = StringUtils.parseBoolean(value, appEnabled);
            logger.info(messageTexts[56] + appEnabled);
            if (controlLevel == 0) return;
        }

        if (messageTexts[21].equals(propertyName)) {
            trackingDisabled = StringUtils.parseBoolean(value, trackingDisabled);
			logger.info(messageTexts[6] + Boolean.toString(trackingDisabled));
            if (controlLevel == 0) return;
		}

        if (messageTexts[29].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            forceEnabled = StringUtils.parseBoolean(value, forceEnabled);
			logger.info(messageTexts[17] + forceEnabled);
			// The hub's development mode is recomputed from both the controller flag and this
			// force flag.
			updateDevelopmentMode();
            if (controlLevel == 0) return;
        }

        if (messageTexts[49].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            maxTransactions = StringUtils.parseInt(value, maxTransactions);
            logger.info(messageTexts[4] + Integer.toString(maxTransactions));
            if (controlLevel == 0) return;
        }
        if (messageTexts[12].equals(propertyName)) {
            // The current queue limit is the fallback, so an unparsed value keeps the limit
            // unchanged.
            serviceEndpointStore.setQueueLimit(StringUtils.parseInt(value, serviceEndpointStore.getQueueLimit()));
            logger.info(messageTexts[51] + serviceEndpointStore.getQueueLimit());
            if (controlLevel == 0) return;
        }
        if (messageTexts[15].equals(propertyName)){
            serviceEndpointStore.setEnabled(StringUtils.parseBoolean(value, serviceEndpointStore.isEnabled()));
            logger.info(messageTexts[41] + serviceEndpointStore.isEnabled());
            // Unlike the branch for messageTexts[59], this one also tells the endpoint processor
            // about the new state.
            getTransactionMonitor().getServiceEndpointProcessor().update(serviceEndpointStore.isEnabled());
            if (controlLevel == 0) return;
        }
        if (messageTexts[60].equals(propertyName)){
            serviceEndpointStore.setMinCallCount(StringUtils.parseInt(value, serviceEndpointStore.getMinCallCount()));
            logger.info(messageTexts[43] + serviceEndpointStore.getMinCallCount());
            if (controlLevel == 0) return;
        }
        if (messageTexts[59].equals(propertyName)){
            // The fallback here is true rather than the current state, and the processor is not
            // updated.
            serviceEndpointStore.setEnabled(StringUtils.parseBoolean(value, true));
            logger.info(messageTexts[45] + serviceEndpointStore.isEnabled());
            if (controlLevel == 0) return;
        }
        if (messageTexts[62].equals(propertyName)){
            serviceEndpointStore.setSyncThreshold(StringUtils.parseInt(value, serviceEndpointStore.getSyncThreshold()));
            logger.info(messageTexts[28] + serviceEndpointStore.getSyncThreshold());
            if (controlLevel == 0) return;
        }
        if (messageTexts[25].equals(propertyName)){
            // Falls back to 2000, not to the current period.
            getTransactionMonitor().getServices().setPeriod(StringUtils.parseInt(value, 2000));
            if (controlLevel == 0) return;
        }

        if (messageTexts[36].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            maxErrors = StringUtils.parseInt(value, maxErrors);
            logger.info(messageTexts[26] + Integer.toString(maxErrors));
            if (controlLevel == 0) return;
		}

        if (messageTexts[53].equals(propertyName)) {
            crossAppCorrelationEnabled = StringUtils.parseBoolean(value, crossAppCorrelationEnabled);
            logger.info(messageTexts[57] + crossAppCorrelationEnabled);
            if (controlLevel == 0) return;
		}

        if (messageTexts[50].equals(propertyName)) {
            reportingEnabled = StringUtils.parseBoolean(value, reportingEnabled);
			logger.info(messageTexts[38] + reportingEnabled);
            if (controlLevel == 0) return;
        }

        if (messageTexts[3].equals(propertyName)) {
            sqlCaptureEnabled = StringUtils
                    .parseBoolean(value, sqlCaptureEnabled);
            logger.info(messageTexts[23] + sqlCaptureEnabled);
            if (controlLevel == 0) return;
		}

        if (messageTexts[40].equals(propertyName)) {
            responseTimeEnabled = StringUtils
                    .parseBoolean(value, responseTimeEnabled);
            logger.info(messageTexts[35] + responseTimeEnabled);
            if (controlLevel == 0) return;
		}

        if (messageTexts[11].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            maxCallGraphDepth = StringUtils.parseInt(value, maxCallGraphDepth);
            logger.info(messageTexts[32] + Integer.toString(maxCallGraphDepth));
            if (controlLevel == 0) return;
		}

        if (messageTexts[22].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            maxExitCalls = StringUtils.parseInt(value, maxExitCalls);
            logger.info(messageTexts[44] + Integer.toString(maxExitCalls));
            if (controlLevel == 0) return;
		}

        if (messageTexts[19].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            maxSegments = StringUtils.parseInt(value, maxSegments);
            logger.info(messageTexts[5] + Integer.toString(maxSegments));
            if (controlLevel == 0) return;
		}

        if (messageTexts[42].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            maxEntryPoints = StringUtils.parseInt(value, maxEntryPoints);
            logger.info(messageTexts[30] + Integer.toString(maxEntryPoints));
            if (controlLevel == 0) return;
		}

        if (messageTexts[10].equals(propertyName) && StringUtils.isNotEmpty(value)) {
            maxTraceSize = StringUtils.parseInt(value, maxTraceSize);
            logger.info(messageTexts[0] + Integer.toString(maxTraceSize));
            if (controlLevel == 0) return;
		}

        if (messageTexts[13].equals(propertyName)) {
            detailMode = StringUtils.parseBoolean(value, detailMode);
            logger.info(messageTexts[27] + detailMode);
			// Without a provider the method returns here, whatever the level.
			if (infoProvider == null)
                return;
            infoProvider.setDetailMode(detailMode);
            if (controlLevel == 0) return;
		}

        if (messageTexts[39].equals(propertyName) && StringUtils.isNotEmpty(value)) {
			long st = StringUtils.parseLong(value, shortTimer.get());
			shortTimer.set(st);
            logger.info(messageTexts[46] + Long.toString(st));
            if (controlLevel == 0) return;
		}

        // The last branch, so it has no early return.
        if (messageTexts[7].equals(propertyName) && StringUtils.isNotEmpty(value)) {
			long lt = StringUtils.parseLong(value, longTimer.get());
			longTimer.set(lt);
            logger.info(messageTexts[16] + Long.toString(lt));
		}
	}

	private void parseExitPointList(String exitPointListString) {
        int controlLevel = AgentFlags.level;
		try {
			// An empty or missing list turns every exit point off below.
			String[] exitPointList = StringUtils.split(exitPointListString);
			if (null != exitPointList && exitPointList.length > 0) {
				try {
					// Built on the side and published in one write. Example: a value naming two
					// types marks exactly those two slots and clears every other one.
					boolean[] tempExitPointList = new boolean[ConfigKeys.sizeOf(TransactionExitPointType.class)];
                    for (String exitPointString : exitPointList) {
                        {
                            TransactionExitPointType exitPoint = ConfigKeys.parseEnum(TransactionExitPointType.class, exitPointString);
                            tempExitPointList[ConfigKeys.indexOf(exitPoint)] = true;
                            logger.info(messageTexts[103] + exitPoint + "");
                        }
                        if (controlLevel != 0) break;
					}
					exitPointEnabled = tempExitPointList;
					return;
				} catch (Exception e1) {
                    // With level zero a bad entry keeps the previous array unchanged.
                    logger.error(messageTexts[105] + e1);
					if (controlLevel == 0) return;
				}
            }
            exitPointEnabled = new boolean[ConfigKeys.sizeOf(TransactionExitPointType.class)];
            logger.info(messageTexts[106]);
        } catch (Throwable t) {
            // Any other failure is logged together with the input, and the current array is kept.
            logger.error(messageTexts[102] + exitPointListString + messageTexts[104], t);
        }
    }

    @Deprecated
	public void setAgentEnabled(boolean agentEnabled) {
		AgentHelper.setAgentEnabled(this, agentEnabled);
	}

	public static String getVendorId() {
		return getTransactionMonitor().getConfigurationChannel().getVendorID();
	}

	public void elementReceived(ConfigChangeEvent configChange) {
        // The helper sees the change first, then the demarcator, then the observers.
        agentHelper.onConfigDataChanged(configChange);
		demarcator.onDataCollected(configChange);
		observers.markChanged();
		observers.notifyObservers(configChange);
	}

    public void applyRequestOptions(com.fenvetra.ee.rest.controller.request.ConfigChangeEvent request) {
        if (request.isResetRequested()) {
            // A reset request is sent -1, the same value the field holds before any configuration
            // has arrived.
            request.setLastModificationTimestamp(-1L);
            if (AgentFlags.level == 0)
            	return;
        }
        request.setLastModificationTimestamp(lastModificationTimestamp);
    }

    public void updateRules(com.fenvetra.ee.rest.controller.request.ConfigChangeEvent request) {
        ApplicationConfiguration appConfig = request.getApplicationConfiguration();
        // A request without an application configuration changes nothing, including the timestamp.
        if (appConfig != null) {
            // Stored first, so the next request built by applyRequestOptions carries it.
            lastModificationTimestamp = appConfig.getLastModificationTimestamp();
            AgentImplementationLoader.getImplementation().applyApplicationConfiguration(appConfig, this, logger);

            boolean devMode = appConfig.getInstrumentationLevel() == InstrumentationLevel.DEVELOPMENT;
            // The hub is updated only when the development level actually changes, still combined
            // with forceEnabled.
            if (devMode != developmentMode) {
                developmentMode = devMode;
                updateDevelopmentMode();
            }
            ((AppAgentConfig) getTransactionMonitor().getConfigurationChannel())
                    .update(request.getAgentConfiguration());
        }
    }

    public static boolean isAutoDiscoveryEnabled() {
		return autoDiscoveryEnabled;

	}

    public static String getRuntimeId() {
        return runtimeId;
    }

    public static boolean isAppEnabled() {
        return appEnabled;
    }

    /**
     * @return whether transactions are currently being tracked
     */
    public static boolean isTrackingEnabled() {
		return !trackingDisabled;
	}

    private void updateDevelopmentMode() {
        // Example: the controller not in development but the force flag on still turns development
        // mode on.
        transactionMonitor.setDevelopmentMode(developmentMode || forceEnabled);
    }

    public static void resetDevelopmentMode() {
        // Switches the hub off without touching either flag, so the next updateDevelopmentMode
        // call restores the combined value.
        transactionMonitor.setDevelopmentMode(false);
    }

    public static int getMaxTransactions() {
        return maxTransactions;
    }

    public static int getMaxErrors() {
        return maxErrors;
    }

    public static void addObserver(Observer observer) {
        observers.addObserver(observer);
    }

    public static boolean isCrossAppCorrelationEnabled() {
        if (configurationChannel == null) {
            // Cached on the first call, so a channel the hub replaces later is not seen here.
            configurationChannel = getTransactionMonitor().getConfigurationChannel();
        }
        // Needs both the service flag and support reported by the channel.
        return crossAppCorrelationEnabled && configurationChannel.isSupportCrossAppCorrelation();
    }

    public static boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public static int getMaxCallGraphDepth() {
        return maxCallGraphDepth;
    }

    public static int getMaxExitCalls() {
        return maxExitCalls;
    }

    public static boolean isSqlCaptureEnabled() {
        return sqlCaptureEnabled;
    }

    public static int getMaxSegments() {
        return maxSegments;
    }

    public static int getMaxEntryPoints() {
        return maxEntryPoints;
    }

    public static int getMaxTraceSize() {
        return maxTraceSize;
    }

	public static TransactionConfigManager getActiveMonitor() {
		return activeMonitor;
	}

	public static MonitorInfoSource getInfoProvider() {
		return infoProvider;
	}

	public static long getLongTimer() {
		return longTimer.get();
	}

	public static long getShortTimer() {
		return shortTimer.get();
	}

    private void initializeKernel() {
        // Instruments with the snapshot manager, then commits the pending instrumentation in one
        // call.
        new TransactionMonitorSetup().instrument(bciEngine, (SnapshotManager) serviceContext.getService(SnapshotManager.class));
		bciEngine.commitInstrumentation();
	}

	private static char[] toCharBuffer(String source) {
		char[] buffer = source.toCharArray();
		// Only one-character input is changed, by XORing its single char. Empty and longer strings
		// pass through unchanged.
		if (buffer.length == 1) {
			int cv = buffer[0];
			cv ^= 0x27;
			buffer[0] = (char) cv;
		}
		return buffer;
	}

	private static String decodeString(char[] chars) {
		// Each char is XORed with one of five keys chosen by its position modulo 5, for example
		// position 7 uses the key for position 2. The array is changed in place, which leaves the
		// literal untouched because toCharArray returns a copy. The result is interned.
		char[] crypt = chars;
		int cLength = chars.length;
		for (int i = 0; i < cLength; i++) {
			char c = crypt[i];
			if ((i % 5) == 0) {
				c ^= 0x45;
			} else if ((i % 5) == 1) {
				c ^= 0x3F;
			} else if ((i % 5) == 2) {
				c ^= 0x49;
			} else if ((i % 5) == 3) {
				c ^= 0x6C;
			} else {
				c ^= 0x27;
			}
			crypt[i] = c;
		}
		return (new String(crypt)).intern();
	}

    // Set while the calling thread is inside a web-service entry (webservices.WebServiceTrackingInterceptor)
    private final BooleanThreadLocalHolder trackingState = new BooleanThreadLocalHolder();

    public BooleanThreadLocalHolder getTrackingState() {
        return trackingState;
    }

    // proxy: the proxy's kernel flavour switches it off when the kernel registers snapshots
    // (ProxyAgentBase.setSnapshotsRegistered): its language agents' snapshots come through their own requests.
    public static volatile boolean snapshotsActive = true;
}
