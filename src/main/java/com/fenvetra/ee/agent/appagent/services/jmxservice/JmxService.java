/*
 * Runs the agent's JMX monitoring service inside the agent kernel. setServiceContext wires in the
 * agent id, the scheduler and a GC tracker. configure copies properties and XML rule filters into
 * static settings and registers for property and XML change callbacks. start builds the app-server
 * metric listener, a JVM metrics collector on a fixed-rate schedule, a heap monitor and an MBean
 * poll scheduler. The started handlers share one copy-on-write list that stop,
 * servicePropertyChanged and hotEnable walk, and hotDisable/hotEnable queue property changes while
 * stopped and replay them after restart.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.GlassfishLifecycleInstaller;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DebugTask;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanPollScheduler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanRuleManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ParameterConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.QueryLimits;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.RuleFilter;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

public class JmxService extends JmxServiceBase implements ServicePropertyListener, ConfigChangeListener {

	/**
	 * Lookup table built once at class initialisation, each entry passed through encodeChars and
	 * then decodeChars; the class reads entries by index for log text, property keys and XML
	 * element and attribute names, so reordering entries changes which key each index means.
	 */
	private static final String[] strings = new String[] {
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars("")), 
		decodeChars(encodeChars(""))
	};


	/**
	 * Logger name comes from the static table, which is already filled when instance fields
	 * initialise because static initialisation runs first.
	 */
	private final Logger log = Logger.getLogger(strings[46]);
    public static final String fileSeparatorName = decodeChars(encodeChars(""));
    /**
     * Joins the decoded directory part and fileSeparatorName with the platform's File.separator.
     */
    public static final String logFilePath = decodeChars(encodeChars("")) + File.separator + fileSeparatorName;
    private ServiceContext serviceContext;
    private Map<String, String> config;
    private ConfigData configData;


    private final JavaAgent javaAgent = JavaAgent.getInstance();
    /**
     * Copy-on-write so stop, servicePropertyChanged and hotEnable can iterate while another thread
     * adds; start adds the app-server listener before the JVM collector, which fixes the order
     * handlers receive updates.
     */
    private final List<JmxConfigHandler> listeners = new CopyOnWriteArrayList<JmxConfigHandler>();
    private JvmMetricsCollector jmxHandler;
    private JmxMetricService appServerListener;
    private HeapMemoryMonitor jmxWatcher;


	private EnvironmentInfo scheduler;
    /**
     * Set by startJmxHandler and cancelled by stop; volatile so the cancelling thread sees the
     * task scheduled by the starting thread.
     */
    private volatile ScheduledTask handlerFuture;
    /**
     * True between hotDisable and hotEnable; while true, servicePropertyChanged also queues each
     * change for replay.
     */
    private volatile boolean hotDisabled;
    private volatile AgentContext2 agentContext;
    /**
     * Static, so the id set by the latest setServiceContext call is visible to every caller.
     */
    public static String agentId;
    private GcTracker logWriter;
    private ScheduledTask debugFuture;
    /**
     * Each entry is a single-entry map of property name to value, kept in arrival order and
     * cleared after replay.
     */
    private final List<Map<String, String>> pendingConfigChanges = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    // updated through servicePropertyChanged
    public static volatile String appServerType = null;
    public static volatile String webSphereHost = null;
    public static volatile String webSpherePort = null;
    public static volatile String webSphereConnectorType = null;

	private MBeanPollScheduler appServerMonitor;
    private GlassfishLifecycleInstaller lifecycleInstaller;
	/**
	 * Created lazily in registerMBean; volatile so the double-checked creation publishes a fully
	 * built registrar.
	 */
	private volatile DeferredMBeanRegistrar mBeanRegistry;


    public String getName() {
        return strings[4];
    }


    /**
     * Must run before configure and start, which dereference serviceContext, scheduler and
     * logWriter. The GC tracker writes under the kernel's logs directory and is also handed to
     * AgentConfiguration for shared use.
     */
    public void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
        agentId = serviceContext.getAgentId();
        scheduler = AgentConfiguration.getScheduler();
        logWriter = new GcTracker(serviceContext.getKernel().getLogsDir());
        AgentConfiguration.setGcTracker(logWriter);
    }


    /**
     * Filters from the XML service config are parsed first, then properties fill static
     * JmxServiceConfig fields, and finally the service registers for later property and XML
     * changes.
     */
    public void configure(ConfigData configData) throws AgentInitException {
        boolean ff = AgentFlags.flag;
        config = configData.getProperties();

        // A null service config returns early in elementReceived, leaving previously set filters
        // in place.
        elementReceived(configData.getServiceConfig());

        this.configData = configData;
        JmxServiceConfig.reportingEnabled = StringUtils.parseBoolean(config.get(strings[7]), true);
        JmxServiceConfig.appServerMetricsEnabled = StringUtils.parseBoolean(config.get(strings[42]), true);

        if (!JmxServiceConfig.reportingEnabled) {
            log.info(strings[40]);
        }
        
        // When the first threshold key is present its value is parsed with 80 as fallback; with
        // AgentFlags.flag set the flip flag is toggled and the second threshold key then
        // overwrites that result. Without the first key, only the second key is read, again with
        // fallback 80.
        String maxPro = config.get(strings[16]);
        if (maxPro != null) {
	        JmxServiceConfig.threshold = StringUtils.parseInt(maxPro, 80);
	        if (ff) {
	        	AgentFlags.flipFlag = !AgentFlags.flipFlag;
		        JmxServiceConfig.threshold = StringUtils.parseInt(config.get(strings[18]), 80);
	        }
        } else {
	        JmxServiceConfig.threshold = StringUtils.parseInt(config.get(strings[18]), 80);
        }
        // Fallbacks passed to parseInt: collection interval 60 seconds, refresh interval 15, retry
        // count 5.
        JmxServiceConfig.collectionIntervalSeconds = StringUtils.parseInt(config.get(strings[41]), 60);
        JmxServiceConfig.refreshInterval = StringUtils.parseInt(config.get(strings[27]), 15);

        JmxServiceConfig.verbose = StringUtils.parseBoolean(config.get(strings[22]), false);
        JmxServiceConfig.retryCount = StringUtils.parseInt(config.get(strings[13]), 5);



		// Names registered here are the ones the config manager reports to servicePropertyChanged,
		// so each name tested there must also appear in this list to be delivered.
		String[] keys = {
				strings[43],
        		strings[39],
        		strings[7],
        		strings[22],
        		strings[27],
        		strings[44],
        		strings[25],
        		strings[23],
				strings[11],
				strings[9],
				strings[15],
				strings[6],
				strings[14],
				strings[19],
				strings[13],
				strings[10],
				strings[26],
				strings[5],
				strings[17],
				strings[12],
        		strings[16],
        		strings[18],
				strings[20]
		};
		this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(strings[4], keys, (ServicePropertyListener) this);
        this.serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(strings[4], this);
    }


    /**
     * Order matters: agentContext is captured first because both listener constructors take it,
     * the app-server listener is built before initAppServerMonitor reads it, and the collector
     * before startWatcher asks it for its config.
     */
    public void start() throws StartException {
        this.agentContext = this.serviceContext.getAgentContext();
        startAppServerListener();
        startJmxHandler();
        startWatcher();
        initAppServerMonitor();
    }

	private void initAppServerMonitor() {
		InstrumentationContext instrCtx = (InstrumentationContext) this.serviceContext.getService(InstrumentationContext.class);
		lifecycleInstaller = new GlassfishLifecycleInstaller();
		// The final argument is true only when an instrumentation context service is available.
		appServerMonitor = new MBeanPollScheduler(appServerListener.getRuleStore(), appServerListener, scheduler, instrCtx != null);
		LifeCycleManager.register(appServerMonitor);
	}

	private void startJmxHandler() {
        boolean b = false;
        try {
            b = this.javaAgent.isJmxOnlyMode();
            jmxHandler = new JvmMetricsCollector(agentContext, config, logWriter, serviceContext, b);
            listeners.add(jmxHandler);
            // First run is delayed by the interval plus 5 seconds, then repeats every interval;
            // with the default 60 the collector first runs at 65 seconds, then at 125, 185 and so
            // on.
            handlerFuture = scheduler.scheduleAtFixedRate(new EntryInterceptor(this, jmxHandler, strings[47], null), JmxServiceConfig.collectionIntervalSeconds + 5, JmxServiceConfig.collectionIntervalSeconds, AgentTimeUnit.SECONDS);
            log.info(strings[49] + JmxServiceConfig.collectionIntervalSeconds + strings[50] );
        } catch (Throwable ex) {
            log.warn(strings[48], ex);
        }
    }

    /**
     * When app-server metrics are disabled, appServerListener stays null and only the message
     * below is logged. When enabled with AgentFlags.flag false, the method returns after
     * registering the listener and skips that message.
     */
    private void startAppServerListener() {
        try {
            if (JmxServiceConfig.appServerMetricsEnabled) {
                log.info(strings[1]);
                appServerListener = new JmxMetricService(scheduler, agentContext, config, serviceContext);
                serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(strings[2], appServerListener);
                listeners.add(appServerListener);
                if (!AgentFlags.flag) {
                    return;
                }
            }
            log.info(strings[0]);
        } catch (Throwable ex) {
            log.warn(strings[3], ex);
        }
    }

	/**
	 * Relies on start having created lifecycleInstaller and appServerMonitor. Lifecycle hooks are
	 * installed only if instrumentation is available, and the poll scheduler is told whether it
	 * is.
	 */
	public void allServicesStarted() {
		InstrumentationContext instrCtx = (InstrumentationContext) this.serviceContext.getService(InstrumentationContext.class);
		if (null != instrCtx) {
    		lifecycleInstaller.install(instrCtx);
		}
		appServerMonitor.configure(null != instrCtx);
	}


    /**
     * Cancels the collector task with interruption, stops handlers, then clears the list so a
     * later start adds fresh handlers without duplicates; with AgentFlags.flag set the loop stops
     * after the first handler.
     */
    public void stop() throws StopException {
    	boolean ff = AgentFlags.flag;
        handlerFuture.cancel(true);
        for (JmxConfigHandler listener : listeners) {
            listener.stop();
            if (ff) 
            	break;
        }
        listeners.clear();
    }


    /**
     * Each known key updates its own static setting. With AgentFlags.flag false at entry, a
     * matching key leaves the labelled block, so only unmatched names reach the generic forwarding
     * at its end. The block sends each unmatched name to the handlers as a one-entry map.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String value) {
    	boolean ff = AgentFlags.flag;
    	log.info(serviceName + strings[21] + propertyName + strings[8] + value);
        
        handled: {
		if (propertyName.equals(strings[7])) {
    		JmxServiceConfig.reportingEnabled = StringUtils.parseBoolean(value, true);
    		if (!ff) 
    			break handled;
		}
		if (propertyName.equals(strings[22])) {
    		JmxServiceConfig.verbose = StringUtils.parseBoolean(value, false);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[27])) {
    		// This key only logs a warning; the refresh interval read by configure is not changed
    		// here.
    		log.warn(strings[24]);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[25])) {
            // A debug task is scheduled only when the value parses as true; false or unparsable
            // values do nothing.
            if (StringUtils.parseBoolean(value, false))
                scheduleDebugTask();
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[23])) {
            DebugTask.debugPatterns = StringUtils.splitToList(value);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[11])) {
            JmxOperationHandler.maxBeans = StringUtils.parseInt(value, JmxOperationHandler.DEFAULT_MAX_BEANS);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[9])) {
            JmxOperationHandler.maxAttributes = StringUtils.parseInt(value, JmxOperationHandler.DEFAULT_MAX_ATTRIBUTES);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[15])) {
            appServerType = value;
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[6])) {
            webSphereHost = value;
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[14])) {
            webSpherePort = value;
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[19])) {
            webSphereConnectorType = value;
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[12])) {
            ParameterConverter.limit = StringUtils.parseInt(value, ParameterConverter.DEFAULT_LIMIT);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[13])) {
    		JmxServiceConfig.retryCount = StringUtils.parseInt(value, 5);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[10])) {
            QueryLimits.maxSize = StringUtils.parseInt(value, 500);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[5])) {
            if (StringUtils.parseBoolean(value, false)) {
                appServerListener.refreshMetrics();
            }
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[26])) {
    		// Leaves the block unconditionally, so this key is neither stored nor forwarded to the
    		// handlers.
    		break handled;
		} 
		if (propertyName.equals(strings[17])) {
    		boolean monitoringActive = StringUtils.parseBoolean(value, false);
    		appServerMonitor.setActive(monitoringActive);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[16]) || propertyName.equals(strings[18])) {
	        // The current threshold is the parse fallback, so either threshold key can update the
	        // same field.
	        JmxServiceConfig.threshold = StringUtils.parseInt(value, JmxServiceConfig.threshold);
    		if (!ff) 
    			break handled;
		} 
		if (propertyName.equals(strings[20])) {
	        JmxServiceConfig.extendedMode = StringUtils.parseBoolean(value, false);
    		if (!ff) 
    			break handled;
		} 

        Map<String, String> config = new HashMap<String, String>(1);
        config.put(propertyName, value);
        // After hotDisable, stop has already cleared the handler list, so the loop below reaches
        // no handler and the queued copy is what hotEnable later delivers.
        if (hotDisabled) {
            pendingConfigChanges.add(config);
        }
        for (JmxConfigHandler listener : listeners) {
            listener.updateConfig(config);
            if (ff) 
            	break;
        }
        }

        // When the flip flag is set, the shared flag becomes the opposite of the value read on
        // entry.
        if (AgentFlags.flipFlag) AgentFlags.flag = !ff;
    }


    /**
     * @return true if collected data should not be reported
     */
    private boolean shouldSkipReporting() {
        // Returns false only when the configuration channel is registered, reporting is not
        // stopped on it, and reportingEnabled is true; any other combination means skip.
        IConfigurationChannel channel = serviceContext.getKernel().getConfigManager().getIConfigChannel();
		if (channel.isRegistered() && !channel.isStopReportingData()) {
        	if (!JmxServiceConfig.reportingEnabled) {
             if (log.isDebugEnabled()) {
                log.debug(strings[51]);
             }
             return true;
        	}
        	return false;
        }
        return true;
    }


    /**
     * App-server bean filters are parsed before MBean rule filters; each parser catches its own
     * errors, so a failure in one does not block the other.
     */
    public void elementReceived(ConfigChangeEvent configChangeEvent) {
        if (configChangeEvent == null) {
            return;
        }

        parseAppServerConfig(configChangeEvent);
        parseServiceConfig(configChangeEvent);
    }

    /**
     * Reads one child element of the config, then each matching grandchild's attributes. A rule
     * needs non-empty name and pattern, while the third attribute is passed as found, possibly
     * null. The static filter list is replaced only when at least one rule is valid. For example,
     * three children with one lacking a pattern yield two filters. A missing section or no valid
     * rules keeps the previous list.
     */
    private void parseServiceConfig(ConfigChangeEvent configChangeEvent) {
    	boolean ff = AgentFlags.flag;
    	try {
            Element svcConfig = configChangeEvent.getConfigElement();
    		Element prefsElem = XmlUtil.getChildElement(svcConfig, strings[28]);
    		if (null != prefsElem) {
    			List<Element> kidElems = XmlUtil.getChildElements(prefsElem, strings[32]);
    			List<RuleFilter> filters = new ArrayList<RuleFilter>();
    			for (Element kidElem : kidElems) {
    				Map<String, String> attrs = XmlUtil.getAttributes(kidElem);
    				String name = attrs.get(strings[30]);
    				String pattern = attrs.get(strings[29]);
    				String interp = attrs.get(strings[31]);
    				if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(pattern))
    					filters.add(new RuleFilter(name, pattern, interp));
    				if (ff) 
    					break;
    			}
                if (!filters.isEmpty())
                    MBeanRuleManager.filters = filters;
    		}
    	} catch (Throwable t) {
            log.error(strings[33], t);
    	}
	}

	/**
	 * Same parsing as parseServiceConfig but from a different element; valid rules replace
	 * JmxOperationHandler.beanFilters, and an empty result keeps the old list.
	 */
	private void parseAppServerConfig(ConfigChangeEvent configChangeEvent) {
    	boolean ff = AgentFlags.flag;
        try {
            Element svcConfig = configChangeEvent.getConfigElement();
            Element jmxSvcConfig = XmlUtil.getChildElement(svcConfig, strings[38]);
            if (null != jmxSvcConfig) {
                List<Element> kidSvcs = XmlUtil.getChildElements(jmxSvcConfig, strings[37]);
                List<RuleFilter> filters = new ArrayList<RuleFilter>(kidSvcs.size());
                for (Element kidSvcConfig : kidSvcs) {
                    Map<String, String> attrs = XmlUtil.getAttributes(kidSvcConfig);
                    String name = attrs.get(strings[30]);
                	String pattern = attrs.get(strings[29]);
                	String interp = attrs.get(strings[31]);
                    if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(pattern))
                        filters.add(new RuleFilter(name, pattern, interp));
                    if (ff) 
                    	break;
                }
                if (!filters.isEmpty())
                    JmxOperationHandler.beanFilters = filters;

            }
        }
        catch (Throwable t) {
            log.error(strings[36], t);
        }
    }


    /**
     * Stops the service; property changes arriving meanwhile are queued.
     */
    public void hotDisable() {
        // The finally block sets hotDisabled even when stop throws, so later property changes are
        // still queued.
        try {
            stop();
        } catch (StopException e) {
            log.error(strings[45], e);
        } finally {
            hotDisabled = true;
        }
    }


    /**
     * Starts the service again and replays the queued property changes.
     */
    public void hotEnable() {
    	// The flag is cleared and the queue replayed even if start fails. Changes go in arrival
    	// order to every handler present after start. The inner finally empties the queue even if
    	// a handler throws.
    	boolean ff = AgentFlags.flag;
        try {
            start();
        } catch (StartException e) {
            log.error(strings[34], e);
        } finally {
            hotDisabled = false;
            try {
                for (Map<String, String> config : pendingConfigChanges) {
                    for (JmxConfigHandler handler : listeners) {
                        handler.updateConfig(config);
	                    if (ff) 
	                    	break;
                    }
                    if (ff) 
                    	break;
                }
            } finally {
                pendingConfigChanges.clear();
            }
        }
    }


    /**
     * Zero delay puts the task at the head of the scheduler; construction or scheduling errors are
     * logged rather than thrown to the property callback.
     */
    public void scheduleDebugTask() {
        try {
            DebugTask debugTask = new DebugTask(serviceContext.getAgentDir(), configData);
            // we want this to run ASAP
            debugFuture = scheduler.schedule(debugTask, 0L, AgentTimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            log.error(strings[35], t);
        }
    }


	/**
	 * The monitor is built and started only once; after stop and start the existing instance is
	 * kept and not started again. It receives the collector's config, which is null if the
	 * collector was not created.
	 */
	private void startWatcher() {
        if (jmxWatcher == null) {
            jmxWatcher = new HeapMemoryMonitor(serviceContext, getMonitorContext());
            jmxWatcher.start();
        }
    }


    /**
     * Null when startJmxHandler has not run or failed before creating the collector.
     */
    public MetricsSource getMonitorContext() {
        return jmxHandler != null ? jmxHandler.getConfig() : null;
    }


    public JmxConfigHandler getJmxHandler() {
        return jmxHandler;
    }


    /**
     * Double-checked locking on this instance: the unsynchronised check avoids the lock once the
     * registrar exists, and the second check inside stops two threads from each creating one.
     */
    public void registerMBean(Object mbean, ObjectName name) {
    	if (null == mBeanRegistry) {
    		synchronized (this) {
				if (null == mBeanRegistry)
					mBeanRegistry = new DeferredMBeanRegistrar();
			}
    	}
		mBeanRegistry.registerMBean(mbean, name);
	}
    /**
     * Returns the input's characters; only a one-character input has that character XORed with 5,
     * other lengths come back unchanged.
     */
    private static char[] encodeChars(String input) {
        char[] array = input.toCharArray();
        if (array.length == 1)
            array[0] ^= 5;
        return array;
    }

    /**
     * XORs the array in place, choosing the key by position modulo 5 (position 7 gives 7 % 5 = 2,
     * key 46), so the caller's array is modified. The result is interned, so equal results share
     * one String instance.
     */
    private static String decodeChars(char[] tgt) {
		int len = tgt.length;
		char[] res = tgt;
		for (int i = 0; i < len; ++i) {
			char c = res[i];
			int v;
			switch (i % 5) {
				case 0:
					v = 119;
					break;

				case 1:
					v = 39;
					break;

				case 2:
					v = 46;
					break;

				case 3:
					v = 122;
					break;

				default:
					v = 5;
					break;
			}
			res[i] = (char) (c ^ v);
		}
		return new String(res).intern();
	}


    /**
     * Package-level bridge that lets same-package code call the private reporting check on a given
     * service instance.
     */
    static boolean skipReporting(JmxService instance) {
        return instance.shouldSkipReporting();
    }

    /**
     * Package-level bridge exposing the instance logger to same-package code.
     */
    static Logger getLogger(JmxService trick) {
        return trick.log;
    }
}
