/*
 * Sets up and maintains an application agent's configuration. The constructor resolves the
 * controller connection, builds the configuration channel, then reads the agent XML file and files
 * each service element as enabled or disabled in a registry. initialize() may run one fetch at
 * startup, then schedules a repeating ConfigApplyTask and starts the channel. As an observer of
 * TransactionMonitorService3, the manager switches polling between 15 seconds and the configured
 * interval when that service's enabled flag changes. The registration methods pass listeners to
 * the channel, to the XML file watcher, or to a map of listeners kept per file path.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.AgentHolder;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceBootstrapInfo;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.resolver.NameResolver;
import com.fenvetra.ee.agent.resolver.ResolvedConfig;
import com.fenvetra.ee.agent.resolver.ResolverHandle;
import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.agent.resolver.ResolverDetails;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.configuration.ConfigurationFactory;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.rest.controller.request.BaseRequest;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.keystore.KeyStoreReader;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.StringTokenIterator;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.DomUtil;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Creates configChannel and configWatcher during construction. initialize() and every listener
 * registration use them, so those calls are only valid on a fully constructed manager and, for the
 * watcher, only before shutdown().
 */
public class AppAgentConfigManager extends BaseConfigManager implements IConfigManager, Observer
{
    /**
     * Assigned in the static initializer, after the string table is built.
     */
    static final Logger LOG;

    public static final String CONFIG_ENABLED_KEY;

    /**
     * Poll interval used when neither the system property nor the registry supplies one.
     */
    private static final int DEFAULT_POLL_SECONDS = 60;

    public static final String POLL_INTERVAL_KEY;

    public static final String CHANNEL_FLAG_KEY;
    /**
     * Feeds configFilePath and the AgentConfigInput built for the channel.
     */
    private final String applicationName;
    private final String nodeName;
    private final String agentRuntimeDir;
    private final String agentVersion;
    /**
     * Set in the constructor to the application name, the platform file separator and entry 20 of
     * the string table.
     */
    private final String configFilePath;
    private final String nodeType;

    /**
     * Set only when the XML root has the element named by entry 14. When true, the channel is put
     * into test mode.
     */
    private boolean configEnabled;

    /**
     * Registry of the service configurations read from the agent XML file
     */
    private final ServiceConfigRegistry serviceConfigs = new ServiceConfigRegistry();

    /**
     * Created by resolveConfiguration. It must exist before loadXmlConfiguration runs, because
     * that method registers the watcher on it.
     */
    AppAgentConfig configChannel;

    public static final String DEBUG_PROPERTY_KEY;
    /**
     * Despite its type name, this object runs the repeating ConfigApplyTask and is also passed to
     * BaseRequest.configure.
     */
    private final EnvironmentInfo scheduler;

    /**
     * Watches the resolved XML file with a 30000 delay. It supplies per-service properties and
     * property listeners. shutdown() sets it to null.
     */
    private XmlConfigWatcher configWatcher;

    /**
     * Fallback configuration names keyed by service id, used when a service element has no name
     * child.
     */
    private static final Map<String, String> defaultValues;

    /**
     * One PropertyStore shared by ConfigRegistry (as its XML config) and by configWatcher.
     */
    private final PropertyStore changeListener;

    /**
     * Listeners per file path. A path's first registration also records its starting timestamp in
     * fileChangeTimestamps.
     */
    private final Map<String, List<ConfigChangeListener2>> fileChangeListeners = new HashMap<String, List<ConfigChangeListener2>>();
    /**
     * Timestamps per registered path. Both maps are handed out live through the static accessors
     * at the end of this class.
     */
    private final Map<String, Long> fileChangeTimestamps = new HashMap<String, Long>();

    /**
     * Handle of the current repeating schedule. It stays null until initialize() runs, and the
     * update path does nothing while it is null.
     */
    private ScheduledTask scheduledTask;

    /**
     * The LifecycleRegistry passed to initialize(). It must be set before scheduleTask first
     * builds reportingTask.
     */
    private LifecycleRegistry currentListener;
    /**
     * Built lazily once, so every reschedule reuses the same task instance.
     */
    private ConfigApplyTask reportingTask;
    private final NameResolver resolverService;
    private final JavaAgent javaAgent = JavaAgent.getInstance();
    /**
     * Poll interval used while TransactionMonitorService3 is enabled.
     */
    private static final int FAST_POLL_SECONDS = 15;

    /**
     * Built once in the static initializer. Log text, XML element and attribute names, and
     * property keys are looked up here by index.
     */
    private static final String[] stringTable;

    public AppAgentConfigManager(String appName, String agentRuntimeDir, String version, String nodeType, EnvironmentInfo scheduler,
                                 NameResolver resolverService, String nodeName)
            throws ConfigurationException
    {
        // flowState is captured before the resolve and load steps run.
        int flowState = AgentFlags.flowState;
        applicationName = appName;
        this.agentRuntimeDir = agentRuntimeDir;
        agentVersion = version;
        this.nodeType = nodeType;
        configFilePath = appName + File.separator + stringTable[20];
        this.scheduler = scheduler;
        this.resolverService = resolverService;
        this.nodeName = nodeName;
        // The store is created and registered globally before the resolve and load steps run.
        changeListener = new PropertyStore();
        ConfigRegistry.getInstance().setXmlConfig(changeListener);
        // Order matters: this step creates configChannel, which loadXmlConfiguration then uses. A
        // failure in either step throws ConfigurationException out of the constructor.
        resolveConfiguration();
        loadXmlConfiguration();
        if (AgentFlags.flowToggle)
            AgentFlags.flowState = flowState + 1;
    }

    String getApplicationName()
    {
        return applicationName;
    }

    String getNodeName()
    {
        return nodeName;
    }

    String getConfigFilePath()
    {
        return configFilePath;
    }

    /**
     * Blocks until the resolver handle reports resolution, then sets up request handling and
     * creates configChannel from the resolved controller, account and node.
     */
    private void resolveConfiguration() throws ConfigurationException
    {
        String processName = ConfigPathResolver.getProcessName(this);
        String nodeName = ConfigPathResolver.getNodeName(this);
        AgentConfiguration agentConfiguration = ConfigurationFactory.create(new ConfigLogListener(LOG), processName, resolverService, nodeName);
        try
        {
            ResolverHandle resolverHandle = agentConfiguration.getResolverHandle();
            boolean resolved;
            // When the configuration asks to wait for the controller, the call gets the larger
            // arguments 120000 and 30000. Otherwise it gets 1 and 10.
            if (agentConfiguration.shouldWaitForController())
            {
                resolved = resolverHandle.awaitResolution(120000L, 30000L);
                if (AgentFlags.flowState != 0)
                {
                    resolved = resolverHandle.awaitResolution(1L, 10L);
                }
            }
            else
            {
                resolved = resolverHandle.awaitResolution(1L, 10L);
            }
            // If the handle never resolves, construction fails here before any request setup or
            // channel is created.
            if (!resolved)
            {
                throw new ConfigurationException(stringTable[23]);
            }
            ResolvedConfig resolvedConfig = resolverHandle.getResolvedConfig();
            AgentHolder.getInstance().setResolvedConfig(resolvedConfig);
            ControllerInfo controllerInfo = resolverHandle.getControllerInfo();
            String accountAccessKey = controllerInfo.getAccountAccessKey();

            LOG.info(stringTable[25] + controllerInfo.toString());
            // Stays null when no key store is configured or reading it fails.
            // BaseRequest.configure still runs in those cases.
            KeyStore keyStore = null;
            if (controllerInfo.isKeyStoreConfigured())
            {
                try
                {
                    keyStore = KeyStoreReader.readKeyStore(controllerInfo.getKeyStoreFileName(), accountAccessKey, configFilePath);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(stringTable[28] + controllerInfo.getKeyStoreFileName() + stringTable[24]);
                    }
                }
                catch (FileNotFoundException fnf)
                {
                    LOG.info(stringTable[28] + controllerInfo.getKeyStoreFileName() + stringTable[22]);
                }
                catch (Throwable e)
                {
                    LOG.error(stringTable[27] + e.toString() + stringTable[26], e);
                }
            }
            // SSL is requested only when both the AgentHolder supports it and the controller has
            // it enabled.
            BaseRequest.configure(controllerInfo, new ConfigLogListener(LOG), AgentHolder.getInstance().isSslSupported() && controllerInfo.isSslEnabled(), keyStore, scheduler);
            ResolverDetails resolverDetails = resolverHandle.getResolverDetails();
            configChannel = new AppAgentConfig(new AgentConfigInput(controllerInfo.getHost(), controllerInfo.getPort(),
                    resolverHandle.getAccount(), applicationName, agentRuntimeDir, agentVersion, nodeType, resolverDetails, resolverHandle.getResolvedNode()));
        }
        catch (InterruptedException e)
        {
            LOG.warn(stringTable[21], e);
            throw new ConfigurationException(stringTable[21], e);
        }
    }

    /**
     * Must be called after construction. It initialises the channel, optionally runs one fetch on
     * the calling thread, schedules polling, and only then starts the channel.
     */
    public void initialize(LifecycleRegistry regService)
    {
        configChannel.initialize(regService);
        // Used only for the optional startup run. Periodic polling uses the separate reportingTask
        // that scheduleTask creates.
        ConfigApplyTask task = new ConfigApplyTask(this, regService);
        boolean fetchAtStartup = StringUtils.parseBoolean(ConfigProperties.getProperty(stringTable[42]), false);

        if (shouldFetchAtStartup(fetchAtStartup, javaAgent.isOnDemandConfig()))
        {
            task.run();
        }
        schedulePolling(regService);
        configChannel.start();
    }

    /**
     * Reduces to "not on-demand, or setting is true". For example, on-demand with a false setting
     * gives false. Not on-demand gives true whatever the setting is.
     */
    protected boolean shouldFetchAtStartup(boolean setting, boolean onDemandConfig)
    {
        return !onDemandConfig || onDemandConfig && setting;
    }

    /**
     * Stores regService before scheduleTask because the first ConfigApplyTask is built from
     * currentListener.
     */
    private void schedulePolling(LifecycleRegistry regService)
    {
        int pollInterval = readPollInterval();
        LOG.info(stringTable[16] + pollInterval + stringTable[17]);

        currentListener = regService;
        // An enabled TransactionMonitorService3 overrides the configured interval with 15 seconds.
        // The log line before this one still shows the configured value.
        if (TransactionMonitorService3.getInstance().isEnabled())
        {
            pollInterval = FAST_POLL_SECONDS;
        }
        ConfigApplyTask task = scheduleTask(pollInterval);
        LOG.debug(stringTable[18] + pollInterval + stringTable[15]);
        // The scheduled task is also registered as a handler in ConfigRegistry under the key in
        // entry 19.
        ConfigRegistry.getInstance().registerHandler(stringTable[19], task);

        // start listening for changes to the enable flag
        TransactionMonitorService3.addObserver(this);
    }

    /**
     * The system property takes precedence if present. It goes through Integer.parseInt, so a
     * non-numeric value throws NumberFormatException to the caller. When the property is absent,
     * the registry value is used, defaulting to 60.
     */
    private int readPollInterval()
    {
        final String poll = ConfigProperties.getProperty(POLL_INTERVAL_KEY);
        if (poll != null)
        {
            int pollInterval = Integer.parseInt(poll);
            // The parsed property is returned only when flowState is zero. Otherwise the registry
            // lookup decides.
            if (AgentFlags.flowState == 0)
                return pollInterval;
        }
        return ConfigRegistry.getInstance().getInt(POLL_INTERVAL_KEY, DEFAULT_POLL_SECONDS);
    }

    public IConfigurationChannel getIConfigChannel()
    {
        return configChannel;
    }

    /**
     * Parses either the file chosen by ConfigFileLocator, when AgentContext says to use a located
     * file, or the path resolved for this manager.
     */
    private Document loadConfigDocument() throws IOException, SAXException, ParserConfigurationException
    {
        if (AgentContext.getInstance().useLocatedConfigFile())
        {
            File myFileToWorkOn = ConfigFileLocator.locate();
            return XmlUtil.parse(myFileToWorkOn);
        }
        else
        {
            return XmlUtil.parse(getAppAgentConfigFileToUse());
        }
    }

    public File getAppAgentConfigFileToUse()
    {
        return ConfigPathResolver.getConfigFile(this);
    }

    /**
     * Starts the file watcher, then parses the XML. It reads the optional test and debug flags,
     * then registers every service element. Any failure is logged and rethrown as
     * ConfigurationException.
     */
    private void loadXmlConfiguration() throws ConfigurationException
    {
        int flowState = AgentFlags.flowState;
        if (LOG.isTraceEnabled())
        {
            LOG.trace(stringTable[0]);
        }
        try
        {
            String configFileName = getAppAgentConfigFileToUse().getAbsolutePath();
            // The watcher is started on the absolute path before parsing, so its properties are
            // available for each service below.
            configWatcher = new XmlConfigWatcher(configFileName, changeListener);
            configWatcher.setDelay(30000L);
            configWatcher.start();

            // Needs configChannel, which resolveConfiguration has already created.
            registerConfigDataChangeListener(stringTable[7], configWatcher);
            Document dom = loadConfigDocument();
            if (LOG.isTraceEnabled())
            {
                LOG.trace(stringTable[13] + DomUtil.toXmlString(dom.getDocumentElement()));
            }

            // Both flags below are read only when the root has this child element. Otherwise test
            // mode and debug stay as the channel left them.
            if (XmlUtil.getChildElement(dom.getDocumentElement(), stringTable[14]) != null)
            {
                configEnabled = ConfigRegistry.getInstance().getBoolean(CONFIG_ENABLED_KEY, false);
                if (configEnabled)
                {
                    LOG.info(stringTable[5]);
                    configChannel.setTestMode(true);
                }
                // A set system property wins over the registry value when flowState was zero at
                // entry. Otherwise the registry value is used.
                String channelProp = ConfigProperties.getProperty(CHANNEL_FLAG_KEY);
                boolean channelPolling;
                if (channelProp != null)
                {
                    channelPolling = StringUtils.parseBoolean(channelProp, false);
                    if (flowState != 0)
                    {
                        channelPolling = ConfigRegistry.getInstance().getBoolean(CHANNEL_FLAG_KEY, false);
                    }
                }
                else
                {
                    channelPolling = ConfigRegistry.getInstance().getBoolean(CHANNEL_FLAG_KEY, false);
                }
                LOG.info(stringTable[4] + (channelPolling ? "" : stringTable[3]) + stringTable[10]);
                configChannel.setDebugEnabled(channelPolling);
            }

            Element servicesNode = XmlUtil.getChildElement(dom.getDocumentElement(), stringTable[8]);
            List<Element> services = XmlUtil.getChildElements(servicesNode, stringTable[9]);

            // Each service element is registered exactly once, with its own watcher properties.
            // When flowState was nonzero at entry, only the first service is processed.
            for (Element node : services)
            {
                Map<String, String> attributeMap = XmlUtil.getAttributes(node);
                String serviceId = attributeMap.get(stringTable[2]);

                if (LOG.isTraceEnabled())
                {
                    LOG.trace(stringTable[1] + DomUtil.toXmlString(node) + stringTable[12] + serviceId + "");
                }
                // Decided from the element's attributes. See isServiceEnabled.
                boolean defaultOnState = isServiceEnabled(node);
                registerServiceConfig(serviceId, defaultOnState, node, configWatcher.getProperties(serviceId));

                if (flowState != 0)
                    break;
            }
        }
        catch (Exception e)
        {
            LOG.error(stringTable[6], e);
            throw new ConfigurationException(stringTable[11], e);
        }
    }

    /**
     * Collects a service's name, type, display name, class-name sets and optional event config. It
     * then adds the service to the registry as either enabled or disabled.
     */
    private void registerServiceConfig(String serviceId, boolean enabledByDefault, Element serviceConfigNode, Map<String, String> attributes)
    {
        String configName = XmlUtil.getChildText((Node) serviceConfigNode, stringTable[31]);
        if (LOG.isDebugEnabled())
        {
            LOG.debug(stringTable[37] + serviceId + stringTable[33] + configName);
        }
        // Without a name child, the name comes from defaultValues by service id. An id not in that
        // map leaves configName null.
        if (configName == null)
        {
            configName = defaultValues.get(serviceId);
        }

        String type = XmlUtil.getChildText((Node) serviceConfigNode, stringTable[32]);
        String displayName = XmlUtil.getChildText((Node) serviceConfigNode, stringTable[36]);
        // Missing child text gives an empty set, not null. Repeated names collapse because a
        // HashSet is used.
        Set<String> seedClasses = parseNameSet(XmlUtil.getChildText((Node) serviceConfigNode, stringTable[30]), "");
        Set<String> ignoredClasses = parseNameSet(XmlUtil.getChildText((Node) serviceConfigNode, stringTable[35]), "");
        // Null when the element has no event-config child.
        ConfigChangeEvent eventConfig = parseServiceConfig(serviceConfigNode);
        if (enabledByDefault)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(stringTable[34] + serviceId + "");
            }

            serviceConfigs.addEnabledService(serviceId, configName, seedClasses, ignoredClasses, attributes, displayName, type, eventConfig);
            // When flowState is zero, an enabled service returns here and is never also added as
            // disabled.
            if (AgentFlags.flowState == 0)
                return;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug(stringTable[29] + serviceId + "");
        }

        serviceConfigs.addDisabledService(serviceId, configName, seedClasses, ignoredClasses, attributes, displayName, type, eventConfig);
    }

    /**
     * Boolean.valueOf treats a missing attribute, or any value other than a case-insensitive
     * "true", as false. An enabled service is forced off when ConfigRegistry.isEnabled() holds and
     * its OS attribute equals entry 39.
     */
    private boolean isServiceEnabled(Element node)
    {
        Map<String, String> attributeMap = XmlUtil.getAttributes(node);
        boolean defaultOnState = Boolean.valueOf(attributeMap.get(stringTable[40]));
        // DOM getAttribute returns an empty string for a missing attribute, so the equals call
        // below never sees null.
        String os = node.getAttribute(stringTable[41]);
        if (ConfigRegistry.isEnabled() && os.equals(stringTable[39]))
        {
            defaultOnState = false;
        }
        return defaultOnState;
    }

    /**
     * Returns null rather than an empty event when the child is absent. The object created first
     * is then discarded.
     */
    private ConfigChangeEvent parseServiceConfig(Element node)
    {
        ConfigChangeEventImpl configEvent = new ConfigChangeEventImpl();
        Element eventConfigNode = XmlUtil.getChildElement(node, stringTable[38]);
        if (eventConfigNode == null)
        {
            return null;
        }
        else
        {
            configEvent.parse(eventConfigNode);
        }
        return configEvent;
    }

    public ConfigData getServiceConfig(String name)
    {
        return serviceConfigs.getServiceConfig(name);
    }

    /**
     * Returns the registry itself, so callers see later additions to it.
     */
    public ServiceBootstrapInfo getServiceBootstapInfo()
    {
        return serviceConfigs;
    }

    public void registerConfigDataChangeListener(String group, ConfigListener listener)
    {
        configChannel.addListener(group, listener);
    }

    /**
     * Delegates to configWatcher, so it fails with a NullPointerException once shutdown() has
     * cleared the watcher.
     */
    public void registerConfigPropertyChangeListener(String aPropertyName, String aSelector, ServicePropertyListener listenerToRegister)
    {
        configWatcher.addListener(aPropertyName, aSelector, listenerToRegister);
    }

    /**
     * Registers the same listener once per selector. When flowState is nonzero, only the first
     * selector is registered.
     */
    public void registerConfigPropertyChangeListener(String aPropertyName, String[] aArrayOfSelectors, ServicePropertyListener listenerToRegister)
    {
        int flowState = AgentFlags.flowState;
        for (String aSelector : aArrayOfSelectors)
        {
            registerConfigPropertyChangeListener(aPropertyName, aSelector, listenerToRegister);
            if (flowState != 0)
                break;
        }
    }

    public void registerConfigPropertyChangeListener(String aPropertyName, Collection<String> aCollectionOfSelectors, ServicePropertyListener listenerToRegister)
    {
        int flowState = AgentFlags.flowState;
        for (String aSelector : aCollectionOfSelectors)
        {
            registerConfigPropertyChangeListener(aPropertyName, aSelector, listenerToRegister);
            if (flowState != 0)
                break;
        }
    }

    public void registerAgentXMLConfigChangeListener(String selector, ConfigChangeListener configChangeListener)
    {
        configWatcher.addHandler(selector, configChangeListener);
    }

    /**
     * Duplicate registrations of a listener equal to one already present are ignored. The
     * timestamp is initialised only when the path is first seen.
     */
    public void registerConfigFileChange(String path, ConfigChangeListener2 listener)
    {
        List<ConfigChangeListener2> list = fileChangeListeners.get(path);
        if (list == null)
        {
            list = new ArrayList<ConfigChangeListener2>();
            fileChangeListeners.put(path, list);
            ConfigPathResolver.initTimestamp(fileChangeTimestamps, path);
        }

        if (!list.contains(listener))
        {
            list.add(listener);
        }
    }

    public void registerConfigPropertyChangeListener(Object aListener)
    {
        configWatcher.recordObject(aListener);
    }

    /**
     * Null input gives a new empty set. Tokens are added in order, and the loop stops after the
     * first one when flowState is nonzero.
     */
    private Set<String> parseNameSet(String namesSeparatedByDelims, String delims)
    {
        int flowState = AgentFlags.flowState;
        if (namesSeparatedByDelims == null)
        {
            return new HashSet<String>();
        }
        Set<String> constructionClassNames = new HashSet<String>();
        StringTokenIterator tokenIter = StringUtils.tokenize(namesSeparatedByDelims, delims);
        while (tokenIter.hasNext())
        {
            constructionClassNames.add(tokenIter.next());
            if (flowState != 0)
                break;
        }
        return constructionClassNames;
    }

    /**
     * Reacts only to Boolean notifications from TransactionMonitorService3. True switches polling
     * to 15 seconds, and false restores the configured interval. It is synchronized so concurrent
     * notifications do not interleave cancel and reschedule.
     */
    public synchronized void update(Observable observable, Object o)
    {
        if (o instanceof Boolean)
        {
            // state of TransactionMonitorService3 has changed, so reset scheduler
            boolean enabled = (Boolean) o;
            LOG.info(String.format(stringTable[44], Boolean.toString(enabled)));
            if (enabled)
            {
                // When flowState is zero, the enabled case returns after this. Otherwise it falls
                // through and is rescheduled again at the configured interval.
                cancelScheduledTask();
                if (AgentFlags.flowState == 0)
                    return;

            }
            rescheduleTask();
        }
    }

    /**
     * Despite its name, this cancels the current schedule and immediately schedules again at the
     * 15-second interval. It does nothing before initialize().
     */
    private void cancelScheduledTask()
    {
        if (scheduledTask != null)
        {
            scheduledTask.cancel(false);
            scheduleTask(FAST_POLL_SECONDS);
            LOG.debug(stringTable[43]);
        }
    }

    /**
     * Rereads the interval, so a changed property or registry value takes effect here. For
     * example, with no property and no registry value, it schedules at 60 seconds.
     */
    private void rescheduleTask()
    {
        if (scheduledTask != null)
        {
            scheduledTask.cancel(false);
            int pollInterval = readPollInterval();
            scheduleTask(pollInterval);
            LOG.debug(stringTable[18] + pollInterval + stringTable[15]);
        }
    }

    /**
     * The initial delay and the period are both secondsToWait. With 15, the first run is after 15
     * seconds and then every 15 seconds. The previous handle is simply replaced, so callers cancel
     * it first.
     */
    private ConfigApplyTask scheduleTask(long secondsToWait)
    {
        if (reportingTask == null)
        {
            reportingTask = new ConfigApplyTask(this, currentListener);
        }
        scheduledTask = scheduler.schedule(reportingTask, secondsToWait, secondsToWait, AgentTimeUnit.SECONDS);
        return reportingTask;
    }

    /**
     * Stops the watcher and clears it, so a second call does nothing. Later property lookups or
     * watcher registrations would dereference null.
     */
    public void shutdown()
    {
        if (configWatcher != null)
        {
            configWatcher.stop();
            configWatcher = null;
        }
    }

    public String getNodeProperty(String key)
    {
        return configWatcher.getProperty(key);
    }

    public String getAgentRuntimeDir()
    {
        return agentRuntimeDir;
    }

    /**
     * Returns the live map, not a copy, so changes by callers affect this manager.
     */
    static Map getFileTimestamps(AppAgentConfigManager configManager)
    {
        return configManager.fileChangeTimestamps;
    }

    static Map getFileChangeListeners(AppAgentConfigManager configManager)
    {
        return configManager.fileChangeListeners;
    }

    /**
     * Only a single-character string gets an extra XOR with 0x34. Longer strings pass through
     * unchanged.
     */
    private static char[] toMaskedChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x34;
        }
        return chars;
    }

    /**
     * XORs each char with a key picked by its position modulo 5. For example, position 7 gives 7 %
     * 5 = 2 and key 28. The result is interned, so equal table entries share one instance.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 40;
                break;
            case 1:
                key = 103;
                break;
            case 2:
                key = 28;
                break;
            case 3:
                key = 108;
                break;
            default:
                key = 52;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Builds the 45-entry string table, the four public keys, the logger and the 11 default names
     * before any instance exists. LOG and the table are used by every method.
     */
    static
    {
        String[] strings = new String[45];

        CONFIG_ENABLED_KEY = decodeString(toMaskedChars(""));
        CHANNEL_FLAG_KEY = decodeString(toMaskedChars(""));
        POLL_INTERVAL_KEY = decodeString(toMaskedChars(""));
        DEBUG_PROPERTY_KEY = decodeString(toMaskedChars(""));

        strings[0] = decodeString(toMaskedChars(""));
        strings[1] = decodeString(toMaskedChars(""));
        strings[2] = decodeString(toMaskedChars(""));
        strings[3] = decodeString(toMaskedChars(""));
        strings[4] = decodeString(toMaskedChars(""));
        strings[5] = decodeString(toMaskedChars(""));
        strings[6] = decodeString(toMaskedChars(""));
        strings[7] = decodeString(toMaskedChars(""));
        strings[8] = decodeString(toMaskedChars(""));
        strings[9] = decodeString(toMaskedChars(""));
        strings[10] = decodeString(toMaskedChars(""));
        strings[11] = decodeString(toMaskedChars(""));
        strings[12] = decodeString(toMaskedChars(""));
        strings[13] = decodeString(toMaskedChars(""));
        strings[14] = decodeString(toMaskedChars(""));
        strings[15] = decodeString(toMaskedChars(""));
        strings[16] = decodeString(toMaskedChars(""));
        strings[17] = decodeString(toMaskedChars(""));
        strings[18] = decodeString(toMaskedChars(""));
        strings[19] = decodeString(toMaskedChars(""));
        strings[20] = decodeString(toMaskedChars(""));
        strings[21] = decodeString(toMaskedChars(""));
        strings[22] = decodeString(toMaskedChars(""));
        strings[23] = decodeString(toMaskedChars(""));
        strings[24] = decodeString(toMaskedChars(""));
        strings[25] = decodeString(toMaskedChars(""));
        strings[26] = decodeString(toMaskedChars(""));
        strings[27] = decodeString(toMaskedChars(""));
        strings[28] = decodeString(toMaskedChars(""));
        strings[29] = decodeString(toMaskedChars(""));
        strings[30] = decodeString(toMaskedChars(""));
        strings[31] = decodeString(toMaskedChars(""));
        strings[32] = decodeString(toMaskedChars(""));
        strings[33] = decodeString(toMaskedChars(""));
        strings[34] = decodeString(toMaskedChars(""));
        strings[35] = decodeString(toMaskedChars(""));
        strings[36] = decodeString(toMaskedChars(""));
        strings[37] = decodeString(toMaskedChars(""));
        strings[38] = decodeString(toMaskedChars(""));
        strings[39] = decodeString(toMaskedChars(""));
        strings[40] = decodeString(toMaskedChars(""));
        strings[41] = decodeString(toMaskedChars(""));
        strings[42] = decodeString(toMaskedChars(""));
        strings[43] = decodeString(toMaskedChars(""));
        strings[44] = decodeString(toMaskedChars(""));

        stringTable = strings;

        LOG = Logger.getLogger(decodeString(toMaskedChars("")));

        // Initial capacity 11 matches the 11 entries put below.
        defaultValues = new HashMap<String, String>(11);

        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        defaultValues.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
    }
}
