/*
 * Installs and maintains bytecode interceptor bindings for a set of transaction method names,
 * driven by configuration properties and by the on/off state of an AbstractTransactionService it
 * observes. initialize stores the properties and subscribes to changes of four of them. configure
 * then builds the instrumentation sessions and handlers, and instrument must come after it:
 * instrument uses them to register a fixed entry binding, load names and limits, and push the
 * rules. Later property changes, observer updates and added names all go through applyRules, which
 * rebuilds every name binding in one session and commits it; every binding shares one
 * InvocationRateLimiter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InvocationRateLimiter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.CustomMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class TransactionMonitorService5 extends TransactionMonitorBase implements ServicePropertyListener, Observer {
    public static final String entryMatchValue = xorDecode(xorToChars(""));
    public static final String entryPointName = xorDecode(xorToChars(""));
    public static final String includeListKey = xorDecode(xorToChars(""));
    private static final String[] strings = new String[] {
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars(""))
    };
    private static final Logger logger = Logger.getLogger(xorDecode(xorToChars("")));
    /**
     * Filled by initialize and also written by servicePropertyChanged. reloadSettings reads the
     * name lists and limits from it, so it must be set first.
     */
    private Map<String, String> configProperties;
    private TransactionRuleSetup configHandler;
    private TransactionDefinitionInstaller snapshotHandler;
    private InstrumentationSession bciSession;
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointMatchRules serviceEndpoints;
    private volatile int maxCount = 200;
    private volatile int timeThreshold = 50;
    /**
     * A session separate from bciSession, used only by registerEntryMatcher. applyRules resets and
     * refills bciSession alone.
     */
    private InstrumentationSession interceptorBinder;
    private CustomMatchPointHandler pointManager;
    private AbstractTransactionService monitorState;
    /**
     * False until applyRules first gets past building its bindings. It selects begin on the first
     * run and reset on later ones.
     */
    private boolean initialized;
    /**
     * The on/off state last applied by applyRules, compared against each new request.
     */
    private boolean active;
    /**
     * Names only accumulate: the properties and addTransactionName add to this set, nothing here
     * removes from it, and the HashSet drops duplicates.
     */
    private Set<String> transactionNames;
    private InvocationRateLimiter transactionLimiter;

    TransactionMonitorService5(AbstractTransactionService ms) {
        monitorState = ms;
        transactionNames = new HashSet<String>();
        transactionLimiter = new InvocationRateLimiter(maxCount, timeThreshold);
    }

    public void initialize(ConfigData configData, IConfigManager configManager) {
        configProperties = configData.getProperties();
        String serviceName = strings[1];
        String[] propertyNames = new String[]{strings[3], strings[2], strings[0], strings[4]};
        configManager.registerConfigPropertyChangeListener(serviceName, propertyNames, this);
    }

    /**
     * Must run before instrument, applyMatchPointConfig and the two setters, which all use
     * pointManager or the sessions created here.
     */
    public void configure(InstrumentationContext context, SnapshotManager contextTracker, TransactionMatchPointConfig pointConfig, ServiceEndpointMatchRules endpointRules) {
        boolean collectStats = AgentFlags.branchFlag;
        matchPointConfig = pointConfig;
        serviceEndpoints = endpointRules;
        bciSession = new InstrumentationSession(logger, context);
        configHandler = new TransactionRuleSetup(context);
        snapshotHandler = new TransactionDefinitionInstaller(context);
        pointManager = new CustomMatchPointHandler();
        pointManager.configure(context, contextTracker, matchPointConfig, endpointRules);
        pointManager.setMatchPointConfig(matchPointConfig);
        pointManager.setServiceEndpoints(endpointRules);
        InterceptorClassRegistryBoot.bindClass(SpringBeanEntryInterceptor.class.getName(), SpringBeanEntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SpringBeanInterceptor.class.getName(), SpringBeanInterceptor.class);
        interceptorBinder = new InstrumentationSession(logger, context);
        if (collectStats) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    @Override
    public void applyMatchPointConfig(TransactionMatchPointConfig newConfig) {
        super.applyMatchPointConfig(newConfig);
        pointManager.applyMatchPointConfig(newConfig);
    }

    /**
     * Each step uses objects made in configure, so calling this first fails with a
     * NullPointerException in registerEntryMatcher, which catches only InstrumentationException.
     */
    public void instrument() {
        registerEntryMatcher();
        reloadSettings();
        configHandler.installRules();
        pointManager.instrument();
        snapshotHandler.register();
    }

    private void registerEntryMatcher() {
        try {
            interceptorBinder.begin();

            // Matches by entryPointName with an EQUALS test on entryMatchValue and routes matches
            // to SpringBeanInterceptor. A failure is logged and instrument carries on without this
            // binding.
            MethodMatchRule entryRule = new MethodMatchRule(
                entryPointName, new StringMatch(StringMatchType.EQUALS, entryMatchValue));
            InterceptorBinding entryBinding = new InterceptorBinding(entryRule, SpringBeanInterceptor.class);
            interceptorBinder.addBinding(entryBinding);
            interceptorBinder.commit();
        } catch (InstrumentationException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void reloadSettings() {
        // Loads anything only when match points are enabled, service endpoint rules exist or the
        // service is always instrumented; otherwise names, limits and bindings stay as they were.
        // && binds tighter than ||, so the null check guards only the endpoint test.
        if (matchPointConfig.isEnabled() || serviceEndpoints != null && serviceEndpoints.hasAnyRules() || isAlwaysInstrumented()) {
            // Names from both list properties are merged into the set, so an entry removed from a
            // property stays in the set.
            transactionNames.addAll(StringUtils.splitToList(configProperties.get(includeListKey)));
            transactionNames.addAll(StringUtils.splitToList(configProperties.get(strings[3])));
            maxCount = StringUtils.parseInt(configProperties.get(strings[0]), maxCount);
            timeThreshold = StringUtils.parseInt(configProperties.get(strings[4]), timeThreshold);
            transactionLimiter.setMaxCount(maxCount);
            transactionLimiter.setTimeThreshold(timeThreshold);
            // rules=true makes applyRules rebuild the bindings whenever the monitor is enabled,
            // even if its on/off state has not changed.
            applyRules(monitorState.isEnabled(), true);
        }
    }

    public void servicePropertyChanged(String serviceName, String property, String content) {
        boolean collectStats = AgentFlags.branchFlag;
        logger.info(strings[8] + property + strings[7] + content);
        // Only the first matching property is handled.
        handled: {
            // The new list is stored before reloadSettings so the reload reads it. While the
            // monitor from TransactionMonitorService3 is paused, the list is only stored and takes
            // effect at the next reload.
            if (strings[3].equals(property)) {
                configProperties.put(property, content);
                if (TransactionMonitorService3.getTransactionMonitor().isPaused()) {
                    break handled;
                }
                reloadSettings();
                if (!collectStats) {
                    break handled;
                }
            }
            // If configHandler does not exist yet, the filter is kept only in the static
            // TransactionRuleSetup.packageFilter.
            if (strings[2].equals(property)) {
                if (configHandler != null) {
                    configHandler.registerPackageFilters(content);
                    if (!collectStats) {
                        break handled;
                    }
                }
                TransactionRuleSetup.packageFilter = content;
                if (!collectStats) {
                    break handled;
                }
            }
            // The limiter object is shared by every name binding, so new limits reach them without
            // rebuilding the bindings.
            if (strings[0].equals(property) && transactionLimiter != null) {
                maxCount = StringUtils.parseInt(content, maxCount);
                transactionLimiter.setMaxCount(maxCount);
                if (!collectStats) {
                    break handled;
                }
            }
            if (strings[4].equals(property) && transactionLimiter != null) {
                timeThreshold = StringUtils.parseInt(content, timeThreshold);
                transactionLimiter.setTimeThreshold(timeThreshold);
            }
        }
        if (AgentFlags.toggleFlag) {
                AgentFlags.branchFlag = !collectStats;
            }
    }

    /**
     * Observer callback: arg is cast to AbstractTransactionService, and any failure, a
     * ClassCastException included, is only logged. Nothing happens before configure has created
     * bciSession. rules=false means bindings are rebuilt only when the on/off state changes or
     * when endpoints or always-on instrumentation force it.
     */
    public void update(Observable o, Object arg) {
        if (bciSession != null) {
            try {
                applyRules(((AbstractTransactionService)arg).isEnabled() || hasServiceEndpoints(), false);
            }
            catch (Throwable e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Rebuilds the bindings at once with the current on/off state, so a name added while active is
     * bound straight away.
     */
    public synchronized void addTransactionName(String transactionName) {
        transactionNames.add(transactionName);
        applyRules(active, true);
    }

    /**
     * Keeps pointManager on the same config, so configure must have run first.
     */
    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
        pointManager.setMatchPointConfig(matchPointConfig);
    }

    public void setServiceEndpoints(ServiceEndpointMatchRules serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
        pointManager.setServiceEndpoints(serviceEndpoints);
    }

    /** The detection of the Spring bean entry points: that of the entry handler that drives this one. */
    public InterceptorHandler getInterceptorHandler() {
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.SPRING_BEAN).getInterceptorHandler();
    }

    public ConfigSource getConfig() {
        return TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.SPRING_BEAN).getConfig();
    }

    private boolean hasServiceEndpoints() {
        return null != serviceEndpoints && serviceEndpoints.hasAnyRules();
    }

    /**
     * turnOn is the desired on/off state, and rules asks for a rebuild of the name bindings. The
     * method acts when the state changes, when rules is set while turning on, or whenever
     * endpoints exist or the service is always instrumented. Example: with active=true,
     * turnOn=true, rules=false and no endpoints, nothing happens. With active=true and
     * turnOn=false while bindings exist, they are cleared and committed.
     */
    private synchronized void applyRules(boolean turnOn, boolean rules) {
        boolean collectStats = AgentFlags.branchFlag;
        if (turnOn != active || rules && turnOn || hasServiceEndpoints() || isAlwaysInstrumented()) {
            active = turnOn;
            if (turnOn || bciSession.getBindings().size() > 0 || hasServiceEndpoints() || isAlwaysInstrumented()) {
                try {
                    if (!initialized) {
                        bciSession.begin();
                        if (collectStats) {
                            bciSession.reset();
                        }
                    } else {
                        bciSession.reset();
                    }
                    if (turnOn || hasServiceEndpoints() || isAlwaysInstrumented()) {
                        for (String name : transactionNames) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(strings[6] + name + "");
                            }
                            // Each binding matches one configured name, sends matches to
                            // SpringBeanEntryInterceptor and is throttled by the one shared
                            // limiter.
                            MethodMatchRule methodMatch = new MethodMatchRule(name, SpringBeanInterceptor.sharedState);
                            InterceptorBinding binding = new InterceptorBinding(methodMatch, SpringBeanEntryInterceptor.class);
                            binding.setRateLimiter(transactionLimiter);
                            bciSession.addBinding(binding);
                            if (collectStats) {
                                break;
                            }
                        }
                        if (collectStats) {
                            bciSession.getBindings().clear();
                        }
                    } else {
                        // Turning off with no endpoints and no forced instrumentation empties the
                        // session, so the commit below carries no name bindings.
                        bciSession.getBindings().clear();
                    }
                    // Set before commit, so after a failed commit later calls reset the session
                    // instead of beginning it again.
                    initialized = true;
                    bciSession.commit();
                }
                catch (InstrumentationException e) {
                    // Instrumentation failures are logged with this class's simple name as
                    // context, and active keeps its new value.
                    e.log(logger, this.getClass().getSimpleName() + strings[5]);
                }
            }
        }
    }

    // Single-character values get an extra XOR before decoding.
    private static char[] xorToChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // A one-character value ends up XORed with 67 ^ 42 = 105 in total, since index 0 uses
            // key 42 in xorDecode.
            chars[0] ^= 67;
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
            case 0:
                key = 42;
                break;
            case 1:
                key = 124;
                break;
            case 2:
                key = 7;
                break;
            case 3:
                key = 33;
                break;
            default:
                key = 67;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return (new String(chars)).intern();
    }
}
