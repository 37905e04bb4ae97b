/*
 * Holds the agent's identity and controller connection settings, registers the node with the
 * controller, and keeps the agent's enabled or disabled state in step with the config, remote and
 * stop-reporting flags. The constructor reads static settings and config-registry keys, builds the
 * registration state machine and the account key handler, and registers itself for changes to two
 * keys. initialize then hands the state machine its lifecycle registry and enters the current
 * state; start schedules clock skew checks and, in standalone or debug mode, an immediate
 * registration. register builds and sends the registration request and, on a successful reply,
 * stores the returned identifiers in volatile fields that getters expose to other threads.
 * Package-level static access methods let the registration helpers read and write the private
 * state, including the request sequence and the static account profile.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.SkewHandlerImpl;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigDumpLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.RegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.AgentRuntimeInfo;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEvent;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityListener;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugAgentEvent;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;
import com.fenvetra.ee.agent.resolver.ComponentIdentity;
import com.fenvetra.ee.agent.resolver.ResolverStatus;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.SystemInfoUtils;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.parsing.NameValueParser;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each instance owns its identity, registration state and skew handler, while the account profile
 * and the default controller guid are static and shared by all instances.
 */
public class AppAgentConfig implements AgentRuntimeInfo, IConfigurationChannel {

    /**
     * Created at the end of the static initializer from a name built by the same helpers as the
     * text table; logWrapper wraps it.
     */
    static final Logger log;

    /**
     * Config listeners keyed by name; adding a second listener under the same name replaces the
     * first, since HashMap.put overwrites. The registration helpers read the map through
     * accessListeners.
     */
    private final Map<String, ConfigListener> listeners = new HashMap<String, ConfigListener>();

    private final String uniqueHostInfo;
 
    /**
     * Fixed at construction and used for the registration and shutdown requests; helpers read them
     * through accessControllerHost and accessControllerPort.
     */
    private final String controllerHost;
    private final int controllerPort;

    private final ComponentIdentity identity;

    /**
     * Request limit, 3 unless the config registry holds a value under requestLimitKey, later
     * replaced by onConfigChange; the registration helpers read it through accessConfigValue.
     */
    private int configValue = 3;
    // consecutive invalid registration responses
    private int failureCount = 0;
    /**
     * Cap on the number of warnings register logs for consecutive replies that could not be
     * parsed.
     */
    private static final int maxRegistrationWarnings = 5;

    //machine specific attributes
    volatile String machineId;

    //node specific attributes
    volatile String nodeIdString;
    /**
     * Identifier fields from here on are written by register on success or by the setter access
     * methods and read from other threads, hence volatile; componentIdString and componentIdHolder
     * carry the same id as text and as a long.
     */
    private volatile String componentIdString;
    volatile String applicationId;
    private volatile String serverId;
    private volatile String vendorId;
    /**
     * Package-visible numeric component id; the node id counter below is private and reaches the
     * helpers through accessNodeIdHolder.
     */
    final LongCounter componentIdHolder = new SimpleLongCounter();
    private final LongCounter nodeIdHolder = new SimpleLongCounter();

    /**
     * Fallback node identifier sent when the identity has no node name and no qualifying
     * reregistration ticket supplies one.
     */
    String defaultNodeName;
    String controllerContext;


    /**
     * Sent with the registration request only when non-null.
     */
    private final String nodeLabel;
    /**
     * Initialized with this instance in start and then run every five minutes on the agent
     * scheduler.
     */
    private final SkewHandlerImpl skewHandler;
    private boolean testMode;
    private boolean debugEnabled;
    /**
     * Effective disabled flag, recomputed by updateAgentDisabled as the OR of stopReporting,
     * disabledByConfig and disabledByRemote; the constructor seeds it directly from the config
     * registry.
     */
    private volatile boolean agentDisabled;
    private volatile boolean disabledByConfig;
    /**
     * Written by the registration helpers through accessSetStopReporting; agentDisabled follows it
     * only once updateAgentDisabled runs.
     */
    private volatile boolean stopReporting;
    private volatile boolean disabledByRemote;

    /**
     * Set by setServerVersion and read only through accessServerVersion.
     */
    private volatile String serverVersion;
    /**
     * State machine driving registration; it receives this instance at construction and is the
     * ConfigurationContext handed to callers.
     */
    private final RegistrationState registrationState;
    /**
     * Request sequence number, read, set and post-incremented only through the static access
     * methods.
     */
    private int requestSequence = 0;
    /**
     * Holds the account key behind setAccountKey and getAccountKey.
     */
    private final AccountKeyHandler accountKeyHandler;
    private Version controllerVersion;
    /**
     * Joined into one host property entry during full registrations, skipped when null or empty.
     */
    private final String[] tags;
    private volatile String accountKeyJava;
    /**
     * Static, so a profile set through accessSetAccountProfile is shared by every instance and can
     * be read without one.
     */
    private static volatile AccountProfile accountProfile = null;
    private volatile String accountGuid;
    private volatile String controllerGuid;

    /**
     * Read once at class load from a configuration property; when non-null it replaces the
     * controller guid of every successful registration reply.
     */
    private static String defaultControllerGuid = ConfigProperties.getProperty(decode(unmask("")));

 
    /**
     * Guarded by synchronizing on the set itself in the register, deregister and notify methods.
     */
    private final Set<RegistrationCompleteListener> registrationCompleteListeners = new HashSet<RegistrationCompleteListener>();

    /**
     * Starts false and flips to true at most once, so receivedContinuingTranFromSameComponent
     * renames the component a single time.
     */
    private final BooleanFlag continuationLimiter = new Flag(false);

    /**
     * Assumed true until a successful registration copies the controller's answer.
     */
    private volatile boolean supportCrossAppCorrelation = true;

    /**
     * Count of full config requests that stops growing at Integer.MAX_VALUE instead of wrapping
     * negative.
     */
    private volatile int fullConfigRequestsCount = 0;
    /**
     * Connectivity listeners notified by notifyConnectivityEvent; the set drops repeated
     * registrations of the same listener.
     */
    private final Set<ConnectivityListener> eventListeners = new HashSet<ConnectivityListener>();

    /**
     * Listener view of log, passed to request builders, response parsing and the scrubber.
     */
    private static final AgentLogger logWrapper;

    /**
     * Config registry keys for the request limit and the disabled switch; the constructor reads
     * both and registers this instance as their handler, and onConfigChange matches on them.
     */
    private static final String requestLimitKey;
    private static final String disabledKey;

    /**
     * Creates the agent configuration channel from the static configuration.
     *
     * @param config the static configuration to base initial agent behavior on
     */
    public AppAgentConfig(ConfigSource config) {
        // Static settings are copied first, and the state machine and account key handler are
        // built last, after every field they could reach has been assigned.
        controllerHost = config.getControllerHost();
        controllerPort = config.getControllerPort();
        this.uniqueHostInfo = config.getUniqueHostInformation();
        this.tags = config.getTags();
        this.defaultNodeName = config.getDefaultNodeName();
        this.controllerContext = config.getControllerContext();
        this.nodeLabel = config.getNodeLabel();
        this.identity = config.getComponentIdentity();
        // Only agentDisabled is seeded here and pushed to the interceptor boot class;
        // disabledByConfig stays false until onConfigChange reports the key.
        agentDisabled = ConfigRegistry.getInstance().getBoolean(disabledKey, false);
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);
        this.skewHandler = new SkewHandlerImpl();
        // Passing the current value as fallback keeps the default of 3 when the key is absent.
        configValue = ConfigRegistry.getInstance().getInt(requestLimitKey, configValue);
        // read config settings
        Map<String, String> configSettings = config.getConfigSettings();
        new ConfigSettingsLoader().load(configSettings);
        // Registers this instance so that onConfigChange receives changes to these two keys.
        ConfigRegistry.getInstance().registerHandler(disabledKey, this);
        ConfigRegistry.getInstance().registerHandler(requestLimitKey, this);
        // Both helpers receive this instance, so they are created only after the fields above are
        // set.
        this.registrationState = new RegistrationState(this);
        this.accountKeyHandler = new AccountKeyHandler(this);
    }

    /**
     * The registration state doubles as the configuration context, so callers see the same
     * reregistration ticket and flags that register reads.
     */
    public ConfigurationContext getConfigurationContext() {
        return registrationState;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    /**
     * Delegates to the identity, so a rename by receivedContinuingTranFromSameComponent shows up
     * here at once.
     */
    public String getComponentName() {
        return identity.getComponentName();
    }

    /**
     * Reflects any node name that register assigns after a registration made without one.
     */
    public String getComponentNodeName() {
        return identity.getNodeName();
    }

    public String getMachineID() {
        return machineId;
    }

    public String getNodeIDString() {
        return nodeIdString;
    }

    public String getComponentIDString() {
        return componentIdString;
    }

    /**
     * Numeric form of componentIdString, set in register from the same reply.
     */
    public long getComponentID() {
        return componentIdHolder.get();
    }

    public long getNodeID() {
        return nodeIdHolder.get();
    }

    public String getApplicationID() {
        return applicationId;
    }

    public String getVendorID() {
        return vendorId;
    }

    public String getServerID() {
        return serverId;
    }

    public Version getControllerVersion() {
        return controllerVersion;
    }

    public String getAccountKeyJava() {
        return accountKeyJava;
    }

    public String getAccountGUID() {
        return accountGuid;
    }

    public String getControllerGUID() {
        return controllerGuid;
    }

    public void setServerVersion(String aServerVersion) {
        this.serverVersion = aServerVersion;
    }

    public void addListener(String name, ConfigListener listener) {
        listeners.put(name, listener);
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * True until the constructor or updateAgentDisabled sets agentDisabled.
     */
    public boolean isAgentEnabled() {
        return !agentDisabled;
    }

    public boolean isRegistered() {
        return this.registrationState.isRegistered();
    }

    public String getApplicationName() {
        return identity.getApplicationName();
    }

    public void setAccountKey(String key) {
        accountKeyHandler.setAccountKey(key);
    }

    public String getAccountKey() {
        return accountKeyHandler.getAccountKey();
    }

    public boolean isStopReportingData() {
        return stopReporting;
    }

    /**
     * The disabled flag is checked first, so a disabled agent reports false even while the state
     * machine is in the registered state.
     */
    public boolean isInitializedAndAgentEnabled() {
        if (agentDisabled) {
            return false;
        }
        return isInitialized();
    }

    /**
     * Judged by the type of the current state object rather than by isRegistered.
     */
    public boolean isInitialized() {
        return this.registrationState.getCurrentState() instanceof RegisteredState;
    }

    public SkewHandler getSkewHandler() {
        return this.skewHandler;
    }

    /**
     * The bound check before the increment makes the count saturate; for example at 2147483647 a
     * further call leaves it unchanged.
     */
    public void incrementFullConfigRequestsCount() {
        // recording how many times full config is requested from the server
        if (fullConfigRequestsCount < Integer.MAX_VALUE) {
            ++fullConfigRequestsCount;
        }
    }

    public int getFullConfigRequestsCount() {
        return fullConfigRequestsCount;
    }

    public void addEventListener(ConnectivityListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Initializes the skew handler with this instance before scheduling it, so its first run after
     * five minutes and every run after that find it ready.
     */
    public void start() {
       skewHandler.init(this);
       // run the skew handler every 5 minutes, starting after 5 minutes
       AgentConfiguration.getScheduler().scheduleAtFixedRate(this.skewHandler, 5 * 60 * 1000, 5 * 60 * 1000, AgentTimeUnit.MILLISECONDS);

        log.debug(strings[57]);
        // Standalone mode or the debug flag triggers a registration with no delay, run on the
        // scheduler thread rather than the caller's.
        if (registrationState.isStandaloneMode() || debugEnabled) {
            log.info(strings[56]);
            AgentConfiguration.getScheduler().schedule(new RegistrationRunnable(this), 0L, AgentTimeUnit.MILLISECONDS);
        }

    }

    /**
     * Sends the shutdown request with the current machine and node ids; an error or failed
     * response is logged as an error and the method returns, any other response is logged at info
     * level with its message.
     */
    private void sendShutdownConfirmation() {
        ControllerResponse response = KernelServices.getInstance().createShutdownRequest(this.controllerHost,
                this.controllerPort, machineId, nodeIdString, new ConfigLogListener(log)).send();

        if (response.isError() || response.isFailed()) {
            log.error(strings[14] + response.getErrorMessage());
            return;
        }

        log.info(strings[13] + response.getErrorMessage());
    }

 
    /**
     * Leaves shutdown handling to the registration state; sendShutdownConfirmation is offered to
     * the helpers through accessSendShutdownConfirmation.
     */
    public void shutdown() {
        registrationState.reportShutdown();

    }

    /**
     * @param lifecycleRegistry handed to the registration state, which then enters its current state.
     */
    public void initialize(LifecycleRegistry lifecycleRegistry) {
        // The registry is stored before the current state is entered, so entering runs on a state
        // machine that already has it.
        this.registrationState.setLifecycleRegistry(lifecycleRegistry);
        this.registrationState.getCurrentState().enter(this.registrationState);
    }

    /**
     * Builds the payload only when config channel listeners exist, so the usual no-listener case
     * costs a single flag check.
     */
    private static void sendConfigDebugEvent(String configData) {

        if (AgentDebugEventSender.hasConfigChannelListeners) {
            ConfigurationNotificationPayload payload = new ConfigurationNotificationPayload(configData);
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugConfigEvent(strings[63], payload));
        }

    }

    /**
     * Creates the event only when agent listeners exist.
     */
    private static void sendAgentDebugEvent(String event, String fileName) {

        if (AgentDebugEventSender.hasAgentListeners) {
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugAgentEvent(event, fileName));
        }
    }

    /**
     * Registers this node with the controller and applies the identifiers of a successful response.
     *
     * @param configurationContext holds the reregistration ticket and the registration flags
     * @return true if the controller accepted the registration
     */
    private boolean register(ConfigurationContext configurationContext) {
        // The request is built before the try block, so a failure here propagates to the caller;
        // anything thrown after it is caught and logged, and the method returns false.
        ConfigChangeEvent event = KernelServices.getInstance().createRegistrationRequest(controllerHost, controllerPort, "", logWrapper);

        boolean success = false;
        try {
            ReregisterNodeTicket ticket = configurationContext.getReregisterNodeTicket();
            String ticketNodeUniqueId = null;
            ComponentIdentity matchingIdentity = null;
            {
                if (ticket != null) {
                    ComponentIdentity ticketIdentity = new ComponentIdentity(ticket.getNewApplicationName(),
                            ticket.getNewComponentName(), ticket.getNewNodeName(), false);

                    // A ticket is honoured only when it moves the node or turns an identity that
                    // is not an app agent into an app agent; then its identity, its node unique id
                    // and the ticket itself go into the request.
                    if (
                            ticket.isMoveNode()
                                    ||
                                    (
                                            !identity.isAgentType(AgentType.APP_AGENT)
                                                    && ticketIdentity.isAgentType(AgentType.APP_AGENT)
                                    )
                            ) {
                        matchingIdentity = ticketIdentity;
                        ticketNodeUniqueId = ticket.getNodeUniqueLocalId();
                        event.setReregisterNodeTicket(ticket);
                    }
                }


                // Falls back to the configured identity when there is no ticket or the ticket did
                // not qualify.
                if (matchingIdentity == null) {
                    matchingIdentity = identity;
                }

                ResolverStatus status = matchingIdentity.getResolverStatus();
                // A failed resolver status blocks registration unless local disable is allowed; in
                // that case the node is disabled locally, the status is cleared and registration
                // goes on.
                if (status != null && status.isFailed()) {
                    if(status.isLocalDisableAllowed()) {
                        // disable this node locally and clear the resolver status
                        JavaAgent.getInstance().disableNode(matchingIdentity.getNodeName());
                        matchingIdentity.setResolverStatus((ResolverStatus) null);
                    } else {
                        // Returns before any request is sent.
                        return false;
                    }
                }
            }
            String applicationName = matchingIdentity.getApplicationName();
            String componentName = matchingIdentity.getComponentName();
            String nodeName = matchingIdentity.getNodeName();

            String uniqueHostInformation = getUniqueHostInformation();
            // A qualifying ticket supplies the node unique id; otherwise the node name is used, or
            // defaultNodeName when the identity has none. For example, with no ticket, a null node
            // name and a default of node-a, the request carries node-a.
            boolean isNeedNodeName = ticketNodeUniqueId == null;

            if (isNeedNodeName) {
                ticketNodeUniqueId = nodeName == null ? defaultNodeName : nodeName;
            }


            // In standalone mode the machine node name comes from a configuration property, or
            // from the component name when that property is empty.
            if (registrationState.isStandaloneMode()) {
                String propName = ConfigProperties.getProperty(strings[36]);
                if (StringUtils.isEmpty(propName)) {
                    propName = registrationState.getConfigurationChannel().getComponentName();
                }
                log.info(strings[54] + propName + "");
                event.setMachineNodeName(propName);
            }
            event.setHostInformation(uniqueHostInformation, ticketNodeUniqueId);
            event.setDefaultNodeName(defaultNodeName);
            event.setRegistrationType(matchingIdentity.getRegistrationType());
            if (matchingIdentity.isSelfService()) {
                event.setRegistrationFlag(true);
            }

            if (applicationName != null) {
                event.setApplicationName(applicationName);
            }

            if (componentName != null) {
                event.setComponentName(componentName);

            }

            if (nodeName != null) {
                event.setNodeName(nodeName);

            }

            if (nodeLabel != null) {
                event.setNodeLabel(nodeLabel);

            }

            // Full registration adds scrubbed system properties and environment variables, plus
            // host properties merged in a fixed order: the global account names property, the host
            // name, the tags, then the host suffix.
            if (configurationContext.isFullRegistrationRequired()) {
                event.enableFullRegistration();
                addScrubbedData(event);

                String globalAcctNamesPropStr = ConfigProperties.getProperty(strings[45]);

                // append the host information, if any
                String mergedPropertyStr = appendHostInfo(globalAcctNamesPropStr);

                if (tags != null && tags.length > 0) {
                    mergedPropertyStr = concatWithSeparator(mergedPropertyStr,
                            strings[25] + StringUtils.join(tags));
                }

                mergedPropertyStr = appendHostSuffix(mergedPropertyStr);

                // The merged string is parsed into name-value pairs, and host properties are set
                // only when at least one pair results.
                NameValuePair[] mergedNameValuePair = NameValueParser.parse(mergedPropertyStr);
                if (mergedNameValuePair != null && mergedNameValuePair.length > 0) {
                    log.info(strings[42] + CollectionUtils2.toDisplayString(mergedNameValuePair));
                    event.setHostProperties(mergedNameValuePair);
                }
            }


            log.info(strings[32] + applicationName + strings[19] + componentName + strings[52] + nodeName + strings[33] + uniqueHostInformation + strings[39] + ticketNodeUniqueId + strings[20] + nodeLabel + "");

            if (AgentDebugEventSender.hasConfigChannelListeners) {
                RequestDebugger.debug(event, strings[31]);
            }

            // A null response, an error or a failure is logged with host, port and status and ends
            // the call with false, leaving every identifier unchanged.
            ControllerResponse response = event.send();
            if (response == null || response.isError() || response.isFailed()) {
                log.warn(strings[43] + this.controllerHost + strings[23] + strings[44] + controllerPort + strings[29] + (response == null ? null : response.getStatus()) + "");
                Throwable cause = response == null ? null : response.getException();
                log.error(strings[26] + (cause == null ? strings[38] : cause.getMessage()), cause);
                return success;
            }

            try {
                // Parsing can throw ControllerException, which the inner catch logs; a null parse
                // result counts as an invalid reply.
                ConfigChangeEvent responseEvent = KernelServices.getInstance().parseRegistrationResponse(response, logWrapper);
                if (AgentDebugEventSender.hasConfigChannelListeners) {
                    RequestDebugger.debug(responseEvent, strings[21]);
                }
                // Any parsed reply, successful or not, resets the failure count, clears the
                // reregister flag and notifies the registration complete listeners; identifiers
                // are stored only when the reply reports success.
                if (responseEvent != null) {
                    failureCount = 0;
                    if (responseEvent.isConfigDumpRequested()) {
                        ConfigDumpLogger.logRequestPair(strings[49], event, responseEvent);
                    }

                    configurationContext.setReregisterRequired(false);
                    if (matchingIdentity.isAgentType(AgentType.APP_AGENT)) {
                        log.info(strings[22] + applicationName + strings[35] + componentName + strings[34] + nodeName + "");

                        if (responseEvent.isSuccess()) {
                            log.info(strings[30]);
                        } else {
                            log.warn(strings[17]);
                        }
                    } else {
                        log.info(strings[48] + applicationName + strings[35] + componentName + strings[34] + nodeName + "");
                    }

                    if (responseEvent.isSuccess()) {


                        // The ids are copied from the reply in this order; a component id that is
                        // not a decimal number makes Long.parseLong throw, which the outer catch
                        // logs, so register returns false.
                        nodeIdHolder.set(responseEvent.getNodeId());
                        nodeIdString = String.valueOf(responseEvent.getNodeId());
                        componentIdString = responseEvent.getComponentId();
                        componentIdHolder.set(Long.parseLong(componentIdString));

                        machineId = responseEvent.getMachineId();

                        applicationId = responseEvent.getApplicationId();
                        serverId = responseEvent.getServerId();

                        accountKeyJava = responseEvent.getAccountKeyJava();
                        accountGuid = responseEvent.getAccountGuid();

                        // a configured default controller guid takes precedence
                        controllerGuid = defaultControllerGuid == null ? responseEvent.getControllerGuid() : defaultControllerGuid;

                        supportCrossAppCorrelation = responseEvent.isSupportCrossAppCorrelation();

                        if (!StringUtils.isEmpty(serverId)) {
                            log.info(strings[50] + serverId + "");
                        }

                        vendorId = responseEvent.getVendorId();
                        if (!StringUtils.isEmpty(vendorId)) {
                            log.info(strings[53] + vendorId + "");
                        }

                        log.info(strings[40] + nodeIdString + strings[41] + componentIdString + strings[24] + applicationId + "");
                        // The same id summary also goes to standard output, not only to the log.
                        System.out.println(strings[47] + nodeIdString + strings[41] + componentIdString + strings[24] + applicationId + "");
                        log.info(String.format(
                                strings[37],
                                controllerGuid != null ? controllerGuid : strings[18],
                                accountGuid != null ? accountGuid : strings[18]));

                        // A node name is filled in only when the identity had none: the
                        // controller's machines IP port entry in standalone mode, the local host
                        // name otherwise; a null result leaves the identity as it was.
                        String newNodeName = null;
                        if (nodeName == null) {
                            if (registrationState.isStandaloneMode()) {
                                // take the node name from the controller response
                                MachinesIPPortConfig ipPortEntries = responseEvent.getMachinesIPPortConfig();
                                if (ipPortEntries != null) {
                                    newNodeName = ipPortEntries.getNodeName();
                                    log.info(strings[28] + newNodeName);
                                } else {
                                    log.warn(strings[16]);
                                }

                            } else {
                                newNodeName = ConfigProperties
                                        .getHostName();
                            }

                            if (newNodeName != null) {
                                identity.setNodeName(newNodeName);
                                // keep the stored node name in sync with the new value
                                AccountKeyHandler.updateNodeName(newNodeName);
                            }
                        }
                        success = true;
                    }

                    // Runs for unsuccessful parsed replies too, so listeners cannot rely on the
                    // identifiers having been set.
                    notifyRegistrationComplete();

                    return success;
                }

                // The post-increment compares the old count, so warnings appear while the count
                // goes from 0 to 4 and stop from the sixth consecutive invalid reply until a
                // parsed reply resets it.
                if (failureCount++ < maxRegistrationWarnings) {
                    log.warn(strings[51]);
                }
            } catch (ControllerException e) {
                log.error(strings[27] + e);
            }
        } catch (Exception e) {
            log.error(strings[46], e);
        }
        return success;

    }

    /**
     * Reached by the helpers through accessNotifyConnectivityEvent; listeners run on the caller's
     * thread in the set's iteration order, and an exception from one skips the rest.
     */
    private void notifyConnectivityEvent(ConnectivityEvent event) {
        for (ConnectivityListener listener : eventListeners) {
            listener.onConnectivityEvent(event);
        }

    }

    /**
     * Fetches the scrubber configs from the config registry and applies them to each of the three
     * data sets before attaching it to the request.
     */
    private void addScrubbedData(ConfigChangeEvent event) {
        Set<SensitiveDataConfig> sensitiveDataConfigs = ConfigRegistry.getInstance().getScrubbers();

        SensitiveDataScrubber sensitiveDataScrubber = new SensitiveDataScrubber(sensitiveDataConfigs, logWrapper);
        // add scrubbed system properties
        String[] sysProps = SystemInfoUtils.getSystemPropertyArguments();
        // The array passed to scrubArray is the same one then set on the event.
        sensitiveDataScrubber.scrubArray(sysProps, SensitiveDataConfig.Type.SYSTEM_PROPERTIES, strings[0]);
        event.setSystemPropertyArguments(sysProps);

        // add keyed system properties
        Map<String, String> keyedSysProps = SystemInfoUtils.getSystemProperties();
        sensitiveDataScrubber.scrubMap(keyedSysProps, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
        event.setSystemProperties(NameValuePair.convertMap(keyedSysProps));

        // add environment vars
        Map<String, String> keyedEnvVars = new HashMap<String, String>();
        // Environment variables are copied into a new HashMap before scrubbing, so scrubMap works
        // on a modifiable copy rather than on the map SystemInfoUtils returns.
        keyedEnvVars.putAll(SystemInfoUtils.getEnvironmentVariables());
        sensitiveDataScrubber.scrubMap(keyedEnvVars, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        event.setEnvironmentVariables(NameValuePair.convertMap(keyedEnvVars));

    }


    /**
     * Returns the second string alone when the first is empty by StringUtils.isEmpty, otherwise
     * the two joined.
     */
    private static String concatWithSeparator(String globalAcctNamesPropStr, String hostIdPropStr) {
        if (StringUtils.isEmpty(globalAcctNamesPropStr)) {
            return hostIdPropStr;
        }
        return globalAcctNamesPropStr + "" + hostIdPropStr;
    }

    /**
     * Appends the suffix entry when the suffix is enabled or host info is disabled, and returns
     * the input unchanged in every other case.
     */
    private String appendHostSuffix(String propStr) {
        if (!AgentContext.getInstance().isSuffixEnabled()
                && !AgentContext.getInstance().isHostInfoDisabled())
            return propStr;
        return concatWithSeparator(propStr, strings[8]);
    }

    /**
     * Adds the host name entry unless host info is disabled or the host name is empty; either of
     * those cases returns the input as it is.
     */
    private String appendHostInfo(String currentPropStr) {
        if (AgentContext.getInstance().isHostInfoDisabled())
            return currentPropStr;

        String hostInfo = ConfigProperties.getHostName();

        if (StringUtils.isEmpty(hostInfo))
            return currentPropStr;

        return concatWithSeparator(currentPropStr,
                strings[15]
                        + hostInfo);
    }

    /**
     * Fixed at construction from the config source.
     */
    public String getUniqueHostInformation() {
        return uniqueHostInfo;
    }

    public boolean isSelfService() {
        return identity.isSelfService();
    }

    /**
     * Applies the agent-level settings of a configuration reply: the config registry tells the handler of each
     * changed key.
     */
    public void update(NameValuePair[] settings) {
        // A null or empty array is ignored, so the registry is not touched.
        if (settings != null && settings.length > 0) {
            ConfigRegistry.getInstance().updateValues(NameValuePair.convertNameValuePairsToMap(settings));
        }
    }

    /**
     * Handles the two keys registered in the constructor; any other key is ignored.
     */
    public void onConfigChange(String key, String value) {
        if (key.equals(disabledKey)) {
            boolean newDisabled = Boolean.parseBoolean(value);
            // Acts only on a change, so repeating the same value neither logs nor recomputes;
            // Boolean.parseBoolean makes anything other than a case-insensitive true count as
            // false.
            if (newDisabled != disabledByConfig) {
                log.info(strings[61] + newDisabled);
                disabledByConfig = newDisabled;
                updateAgentDisabled(strings[60]);
            }
            return;
        }

        if (key.equals(requestLimitKey)) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException out of this
            // method, and the old limit stays in place.
            configValue = Integer.parseInt(value);
            log.info(strings[59] + configValue);
        }
    }

    /**
     * Sets the remote disable flag and recomputes the agent disabled state.
     *
     * @param disabled
     */
    public void setDisabledByRemote(boolean disabled) {
        this.disabledByRemote = disabled;
        updateAgentDisabled(strings[62]);
    }

    /**
     * caller only labels the debug log line.
     */
    private void updateAgentDisabled(String caller) {
        // Any one of the three flags disables the agent; for example stopReporting false,
        // disabledByConfig false and disabledByRemote true give true, and clearing
        // disabledByRemote later gives false and re-enables it.
        boolean disabled = stopReporting || disabledByConfig || disabledByRemote;
        if (log.isDebugEnabled()) {
            log.debug(strings[3] + stopReporting + strings[4] + disabledByConfig + strings[1] + caller);
        }
        // Nothing more happens when the effective state is unchanged, so repeated calls with the
        // same flags publish no event and call no implementation hook.
        if (agentDisabled != disabled) {
            agentDisabled = disabled;
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);
            String enable = agentDisabled ? strings[5] : strings[6];
            // The status event is published only when the transaction monitor already has common
            // services; otherwise it is dropped and the hooks below still run.
            AgentEventData data = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_STATUS, CollectionUtils2.newMap(), strings[7] + enable);
            CommonServices commonServices = TransactionMonitorService3.getTransactionMonitor().getCommonServices();
            if (null != commonServices) {
                commonServices.publishEvent(data);
            }

            log.info(strings[2] + agentDisabled);
            // Enabling passes the current registration state and the logger to the implementation
            // hook.
            if (agentDisabled) {
                AgentImplementationLoader.getImplementation().onAgentDisabled();
            } else {
                AgentImplementationLoader.getImplementation().onAgentEnabled(registrationState.getCurrentState(), log);
            }
        }
    }


    public void registerRegistrationCompleteListener(RegistrationCompleteListener registeredListener) {
        synchronized (registrationCompleteListeners) {
            registrationCompleteListeners.add(registeredListener);
        }
    }

    @Override
    public void deregisterRegistrationCompleteListener(RegistrationCompleteListener registeredListener) {
        synchronized (registrationCompleteListeners) {
            registrationCompleteListeners.remove(registeredListener);
        }
    }

    /**
     * Listeners run while the lock is held, so registration and deregistration from other threads
     * wait until every listener has been called.
     */
    private void notifyRegistrationComplete() {
        // the lock protects the set from changing while iterating.
        synchronized (registrationCompleteListeners) {
            for (RegistrationCompleteListener listener : registrationCompleteListeners) {
                listener.onRegistrationComplete(this);
            }
        }
    }

    /**
     * Switches to a component name derived from the node, at most once, and reports the change.
     *
     * @param correlatedSinceId
     */
    public void receivedContinuingTranFromSameComponent(String correlatedSinceId) {
        // Once the limiter is set, later calls return without building a name.
        boolean isLimitReached = continuationLimiter.get();
        if (isLimitReached) {
            return;
        }

        String alternateComponentName = describeComponent(identity);
        if (alternateComponentName != null) {
            // isLimitReached is false here, so this moves the limiter from false to true; only one
            // of several racing threads succeeds and performs the rename.
            if (continuationLimiter.compareAndSet(isLimitReached, true)) {
                // The original name is read before setComponentName so the diagnostics event can
                // report both names.
                String originalComponentIdentifier = identity.getComponentName();
                identity.setComponentName(alternateComponentName);
                registrationState.setComponentNameChanged(true);
                log.info(String.format(strings[55], alternateComponentName));
                sendCorrelationDiagnostics(originalComponentIdentifier, alternateComponentName, identity.getNodeName());
            }
        }
    }

    /**
     * Sends an internal diagnostics event describing the component name change.
     *
     * @param frequentlyRequestedComponentIdentifier
     * @param newComponentIdentifier
     * @param nodeIdentifier
     */
    private void sendCorrelationDiagnostics(String frequentlyRequestedComponentIdentifier, String newComponentIdentifier, String nodeIdentifier) {
        // Keys the node name and both component names into a map for an internal diagnostics
        // event, which the registration state sends.
        Map<String, String> diagnosticMap = new HashMap<String, String>();
        diagnosticMap.put(strings[12], nodeIdentifier);
        diagnosticMap.put(strings[9], frequentlyRequestedComponentIdentifier);
        diagnosticMap.put(strings[11], newComponentIdentifier);

        AgentEventData data = new AgentEventData(
                Clock.now(), NotificationSeverity.INFO,
                EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS, diagnosticMap,
                strings[10]);

        registrationState.sendEvent(data);
    }

    /**
     * Builds an alternate component name from the node name.
     *
     * @param component
     * @return
     */
    private String describeComponent(ComponentIdentity component) {
        // The name is a fixed prefix followed by the node name; StringBuilder appends a null node
        // name as the text null.
        StringBuilder alternateDescription = new StringBuilder();
        alternateDescription.append(strings[58]).append(component.getNodeName());
        return alternateDescription.toString();
    }

    /**
     * Returns false when no identity is set.
     */
    public boolean isComponentNameGenerated() {
        if (null != identity) {
            return identity.isComponentNameGenerated();
        }
        return false;
    }

    public boolean isSupportCrossAppCorrelation() {
        return supportCrossAppCorrelation;
    }

    // package access for the registration helpers

    static void accessSendShutdownConfirmation(AppAgentConfig config) {
        config.sendShutdownConfirmation();
    }

    /**
     * Setter access methods here store the value and return it unchanged.
     */
    static boolean accessRegister(AppAgentConfig config, ConfigurationContext configurationContext) {
        return config.register(configurationContext);
    }

    static LongCounter accessNodeIdHolder(AppAgentConfig config) {
        return config.nodeIdHolder;
    }

    static void accessSendAgentDebugEvent(String event, String fileName) {
        sendAgentDebugEvent(event, fileName);
    }

    static SkewHandlerImpl accessSkewHandler(AppAgentConfig config) {
        return config.skewHandler;
    }

    static RegistrationState accessRegistrationState(AppAgentConfig config) {
        return config.registrationState;
    }

    static void accessNotifyConnectivityEvent(AppAgentConfig config, ConnectivityEvent event) {
        config.notifyConnectivityEvent(event);
    }

    static String accessControllerHost(AppAgentConfig config) {
        return config.controllerHost;
    }

    static int accessControllerPort(AppAgentConfig config) {
        return config.controllerPort;
    }

    static AgentLogger accessLogWrapper() {
        return logWrapper;
    }

    static String accessServerVersion(AppAgentConfig config) {
        return config.serverVersion;
    }

    static Map<String, ConfigListener> accessListeners(AppAgentConfig config) {
        return config.listeners;
    }

    static void accessSendConfigDebugEvent(String configData) {
        sendConfigDebugEvent(configData);
    }

    // returns the value before the increment
    static int accessIncrementRequestSequence(AppAgentConfig config) {
        // For example, a sequence of 4 makes the call return 4 and leaves the field at 5.
        return config.requestSequence++;
    }

    static int accessRequestSequence(AppAgentConfig config) {
        return config.requestSequence;
    }

    static int accessConfigValue(AppAgentConfig config) {
        return config.configValue;
    }

    static int accessSetRequestSequence(AppAgentConfig config, int sequence) {
        config.requestSequence = sequence;
        return sequence;
    }

    /**
     * Public, unlike the other access methods, and static, so the shared profile can be read
     * without an instance.
     */
    public static AccountProfile accessAccountProfile() {
        return accountProfile;
    }

    static AccountProfile accessSetAccountProfile(AccountProfile profile) {
        accountProfile = profile;
        return profile;
    }

    static boolean accessStopReporting(AppAgentConfig config) {
        return config.stopReporting;
    }

    static boolean accessSetStopReporting(AppAgentConfig config, boolean stopReporting) {
        config.stopReporting = stopReporting;
        return stopReporting;
    }

    static void accessUpdateAgentDisabled(AppAgentConfig config, String caller) {
        config.updateAgentDisabled(caller);
    }

    static Version accessControllerVersion(AppAgentConfig config) {
        return config.controllerVersion;
    }

    static Version accessSetControllerVersion(AppAgentConfig config, Version version) {
        config.controllerVersion = version;
        return version;
    }

    static String accessNodeLabel(AppAgentConfig config) {
        return config.nodeLabel;
    }

    static String accessSetServerId(AppAgentConfig config, String serverId) {
        config.serverId = serverId;
        return serverId;
    }

    static String accessServerId(AppAgentConfig config) {
        return config.serverId;
    }

    static String accessSetVendorId(AppAgentConfig config, String vendorId) {
        config.vendorId = vendorId;
        return vendorId;
    }

    static String accessVendorId(AppAgentConfig config) {
        return config.vendorId;
    }

    static String accessControllerGuid(AppAgentConfig config) {
        return config.controllerGuid;
    }

    /**
     * Lets the helpers see the configured guid override, null when none is configured.
     */
    static String accessDefaultControllerGuid() {
        return defaultControllerGuid;
    }

    static String accessSetControllerGuid(AppAgentConfig config, String guid) {
        config.controllerGuid = guid;
        return guid;
    }

    static String accessAccountGuid(AppAgentConfig config) {
        return config.accountGuid;
    }

    static String accessSetAccountGuid(AppAgentConfig config, String guid) {
        config.accountGuid = guid;
        return guid;
    }

    static boolean accessSetSupportCrossAppCorrelation(AppAgentConfig config, boolean supported) {
        config.supportCrossAppCorrelation = supported;
        return supported;
    }

    /**
     * Table of message and key texts, filled once in the static block below; every strings index
     * used in the class lies between 0 and 63.
     */
    private static final String[] strings;
    static {
        // The two config keys are assigned first, then the 64 texts, then the logger.
        // defaultControllerGuid's initializer runs earlier in textual order and relies only on the
        // static helper methods.
        String[] ss = new String[64];
        requestLimitKey = decode(unmask(""));
        disabledKey = decode(unmask(""));
        ss[0] = decode(unmask(""));
        ss[1] = decode(unmask(""));
        ss[2] = decode(unmask(""));
        ss[3] = decode(unmask(""));
        ss[4] = decode(unmask(""));
        ss[5] = decode(unmask(""));
        ss[6] = decode(unmask(""));
        ss[7] = decode(unmask(""));
        ss[8] = decode(unmask(""));
        ss[9] = decode(unmask(""));
        ss[10] = decode(unmask(""));
        ss[11] = decode(unmask(""));
        ss[12] = decode(unmask(""));
        ss[13] = decode(unmask(""));
        ss[14] = decode(unmask(""));
        ss[15] = decode(unmask(""));
        ss[16] = decode(unmask(""));
        ss[17] = decode(unmask(""));
        ss[18] = decode(unmask(""));
        ss[19] = decode(unmask(""));
        ss[20] = decode(unmask(""));
        ss[21] = decode(unmask(""));
        ss[22] = decode(unmask(""));
        ss[23] = decode(unmask(""));
        ss[24] = decode(unmask(""));
        ss[25] = decode(unmask(""));
        ss[26] = decode(unmask(""));
        ss[27] = decode(unmask(""));
        ss[28] = decode(unmask(""));
        ss[29] = decode(unmask(""));
        ss[30] = decode(unmask(""));
        ss[31] = decode(unmask(""));
        ss[32] = decode(unmask(""));
        ss[33] = decode(unmask(""));
        ss[34] = decode(unmask(""));
        ss[35] = decode(unmask(""));
        ss[36] = decode(unmask(""));
        ss[37] = decode(unmask(""));
        ss[38] = decode(unmask(""));
        ss[39] = decode(unmask(""));
        ss[40] = decode(unmask(""));
        ss[41] = decode(unmask(""));
        ss[42] = decode(unmask(""));
        ss[43] = decode(unmask(""));
        ss[44] = decode(unmask(""));
        ss[45] = decode(unmask(""));
        ss[46] = decode(unmask(""));
        ss[47] = decode(unmask(""));
        ss[48] = decode(unmask(""));
        ss[49] = decode(unmask(""));
        ss[50] = decode(unmask(""));
        ss[51] = decode(unmask(""));
        ss[52] = decode(unmask(""));
        ss[53] = decode(unmask(""));
        ss[54] = decode(unmask(""));
        ss[55] = decode(unmask(""));
        ss[56] = decode(unmask(""));
        ss[57] = decode(unmask(""));
        ss[58] = decode(unmask(""));
        ss[59] = decode(unmask(""));
        ss[60] = decode(unmask(""));
        ss[61] = decode(unmask(""));
        ss[62] = decode(unmask(""));
        ss[63] = decode(unmask(""));
        // The array is published only after every slot is filled.
        strings = ss;
        log = Logger.getLogger(decode(unmask("")));
        // The wrapper depends on the logger, so it is created right after it.
        logWrapper = new ConfigLogListener(log);
    }
    /**
     * XORs the character of a one-character input with a fixed character and leaves longer or
     * empty inputs as they are; it works on the fresh array from toCharArray, never on the string.
     */
    private static char[] unmask(String s) {char[] cs = s.toCharArray(); if (cs.length == 1) cs[0] ^= '?'; return cs;}
    /**
     * XORs each character in place with one of five fixed characters picked by its index modulo 5,
     * then interns the result so equal texts share one String instance.
     */
    private static String decode(char[] cs) {for (int i = 0, n = cs.length; i < n; i ++) cs[i] ^= i % 5 == 0 ? '%' : i % 5 == 1 ? '.' : i % 5 == 2 ? '<' : i % 5 == 3 ? '3' : '?'; return new String(cs).intern();}
}
