/*
 * Builds the kernel's shared service context, metric and event reporters and class loaders, then
 * starts the configured agent services in dependency order, each from its own class loader under
 * one common parent loader. Started services are kept in an insertion-ordered map that later
 * drives lookups, hot disable and enable, and shutdown in reverse start order. Disable and enable
 * also flip every registered Activatable and tell Observers the new enabled flag. The constructor
 * assigns the static shared router and a new static callback list, so getSharedContext,
 * registerCallback and runCallbacks depend on an instance having been built first.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentFeatureFilter;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceInfoImpl;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigService;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceBootstrapInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceBase;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.Activatable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.LifecycleCallback;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EndUserMonitoringDelegateImpl;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.MetricGenerator;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.ExceptionUtil;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifeCycleManager extends Observable implements LifecycleRegistry {

    private static Logger logger;

    private AgentKernelImpl agentContext;
    private AgentKernel serviceContext;

    /**
     * Running services keyed by descriptor name; LinkedHashMap keeps start order, which shutdown
     * walks backwards and dependenciesSatisfied reads as the set of running names.
     */
    private Map<String, AgentService> services;
    private Map<String, AgentService> pendingServices;
    /**
     * One loader per service name, filled by loadServiceClass; loading the same name twice
     * replaces the earlier entry.
     */
    private Map<String, ClassLoader> classLoaders;

    private ClassLoader classLoader;
    private ServiceBootstrapInfo serviceDescriptors;

    /**
     * agentLibDir joined with configFileName; handed as the base argument to every addUrl call in
     * loadServiceClass.
     */
    private String basePath;

    /**
     * Static, yet each constructor assigns a new list, so callbacks registered before a later
     * construction are dropped.
     */
    private static List<LifecycleCallback> registeredCallbacks;

    /**
     * Common parent of all per-service loaders; jars named by a service's lib path are added here,
     * so later services can load them too.
     */
    private ServiceClassLoader parentLoader;

    private EventPublisher eventPublisher;

    private IConfigService configService;

    private IMetricAndEventReporter metricReporter;

    private IEndUserMonitoringDelegate endUserMonitoring;

    private MetricGenerator metricGenerator;

    /**
     * Static; each construction overwrites it, so the most recently built manager's router is the
     * one returned.
     */
    private static TransientOperationRouter sharedContext;

    /**
     * Copy-on-write list, so register can run while disableServices or enableServices iterate;
     * each loop walks the contents as they were when it began.
     */
    private static final List<Activatable> activatables = new CopyOnWriteArrayList<Activatable>();

    public static final String configFileName;

    private static final String[] encodedStrings;

    static {
        // Each constant runs through decodeToChars and then decodeString; the logger is assigned
        // last, so nothing earlier in this block can log.
        encodedStrings = new String[18];
        configFileName = decodeString(decodeToChars(""));
        encodedStrings[0] = decodeString(decodeToChars(""));
        encodedStrings[1] = decodeString(decodeToChars(""));
        encodedStrings[2] = decodeString(decodeToChars(""));
        encodedStrings[3] = decodeString(decodeToChars(""));
        encodedStrings[4] = decodeString(decodeToChars(""));
        encodedStrings[5] = decodeString(decodeToChars(""));
        encodedStrings[6] = decodeString(decodeToChars(""));
        encodedStrings[7] = decodeString(decodeToChars(""));
        encodedStrings[8] = decodeString(decodeToChars(""));
        encodedStrings[9] = decodeString(decodeToChars(""));
        encodedStrings[10] = decodeString(decodeToChars(""));
        encodedStrings[11] = decodeString(decodeToChars(""));
        encodedStrings[12] = decodeString(decodeToChars(""));
        encodedStrings[13] = decodeString(decodeToChars(""));
        encodedStrings[14] = decodeString(decodeToChars(""));
        encodedStrings[15] = decodeString(decodeToChars(""));
        encodedStrings[16] = decodeString(decodeToChars(""));
        encodedStrings[17] = decodeString(decodeToChars(""));
        logger = Logger.getLogger(decodeString(decodeToChars("")));
    }

    /**
     * services and classLoaders are created before initServices, which passes services to
     * ServiceLookup and builds the AgentKernel that services later receive.
     */
    public LifeCycleManager(AgentKernelImpl context, ClassLoader parentClassLoader, String agentLibDir, ServiceBootstrapInfo serviceDescriptors) {
        agentContext = context;
        classLoader = parentClassLoader;
        basePath = agentLibDir + File.separator + configFileName;
        this.serviceDescriptors = serviceDescriptors;
        services = new LinkedHashMap<String, AgentService>();
        classLoaders = new HashMap<String, ClassLoader>();
        registeredCallbacks = CollectionUtils2.newList();
        initClassLoader();
        initServices();
    }

    private void initClassLoader() {
        parentLoader = new ServiceClassLoader(classLoader, new ConfigLogListener(logger));
    }

    /**
     * Order matters: configService needs eventPublisher's reporter, metricReporter needs both, and
     * metricGenerator reads the boolean at encodedStrings[9] (default false) before being
     * registered as the handler for that same key.
     */
    private void initServices() {
        ServiceLookup lookup = new ServiceLookup(services);
        serviceContext =
                new AgentKernel(lookup, agentContext.getInstrumentation(), agentContext);
        eventPublisher = new CustomEventReporter(agentContext.getConfigManager().getIConfigChannel());
        configService = new MetricsService(agentContext.getConfigManager(), eventPublisher.getReporter());
        serviceContext.registerComponent(configService);
        metricReporter = new MetricEventReporter(configService, eventPublisher);
        endUserMonitoring = new EndUserMonitoringDelegateImpl();

        serviceContext.registerComponent(eventPublisher);
        ConfigRegistry p1 = ConfigRegistry.getInstance();
        AgentFeatureFilter q1 = AgentFeatureFilter.getInstance();
        ConfigRegistry.getInstance().
                registerHandler(encodedStrings[10], q1);
        metricGenerator = new MetricGenerator(eventPublisher.getReporter(), serviceContext.getEnvironmentInfo(),
                p1.getBoolean(encodedStrings[9], false), configService.getReporter());
        p1.registerHandler(encodedStrings[9], metricGenerator);
        // Stored in a static field, so it is reachable through getSharedContext without a manager
        // reference.
        sharedContext =
                new TransientOperationRouter(serviceContext, serviceContext.getEnvironmentInfo(), configService.getAggregator().getReporter());
    }

    /**
     * Registers a component that is switched off while the agent is disabled and back on when it is enabled.
     */
    public static void register(Activatable activatable) {
        activatables.add(activatable);
    }

    @Override
    public MetricGenerator getMetricGenerationService() {
        return metricGenerator;
    }

    public static TransientOperationRouter getSharedContext() {
        return sharedContext;
    }

    /**
     * Hot-disables instrumentation, transaction monitor, snapshots and JMX in that order, then
     * stops event and metric reporting, then the object monitor and every Activatable, and finally
     * notifies observers with false; a service that was never started comes back null and is
     * skipped.
     */
    public void disableServices() {
        AgentService psrs =
                serviceContext
                        .getService(InstrumentationContext.class);
        if (psrs != null) {
            psrs.hotDisable();
        }

        psrs = serviceContext.getService(TransactionMonitorService3.class);
        if (psrs != null) {
            psrs.hotDisable();
        }
        psrs = serviceContext.getService(SnapshotManager.class);
        if (psrs != null) {
            psrs.hotDisable();
        }
        psrs = serviceContext.getService(JmxServiceBase.class);
        if (psrs != null) {
            psrs.hotDisable();
        }

        eventPublisher.getReporter().disable();
        configService.getAggregator().pauseReporting();
        configService.stopReporting();

        psrs = serviceContext.getService(ObjectMonitorService.class);
        if (null != psrs) {
            psrs.hotDisable();
        }
        for (Activatable activatable : activatables) {
            activatable.setActive(false);
        }

        notifyStateChanged(false);
    }

    /**
     * Mirrors disableServices: reporting resumes first, then JMX, snapshots, transaction monitor
     * and instrumentation in reverse of their disable order, then the object monitor, every
     * Activatable, and observers get true.
     */
    public void enableServices() {
        configService.getAggregator().resumeReporting();
        configService.startReporting();

        eventPublisher.getReporter().enable();

        AgentService psrs = serviceContext.getService(JmxServiceBase.class);
        if (psrs != null) {
            psrs.hotEnable();
        }

        psrs = serviceContext.getService(SnapshotManager.class);
        if (psrs != null) {
            psrs.hotEnable();
        }

        psrs = serviceContext.getService(TransactionMonitorService3.class);
        if (psrs != null) {
            psrs.hotEnable();
        }

        psrs = serviceContext.getService(InstrumentationContext.class);
        if (psrs != null) {
            psrs.hotEnable();
        }

        psrs = serviceContext.getService(ObjectMonitorService.class);
        if (psrs != null) {
            psrs.hotEnable();
        }
        for (Activatable activatable : activatables) {
            activatable.setActive(true);
        }

        notifyStateChanged(true);
    }

    /**
     * Returns the live map itself, so callers see services added or removed afterwards.
     */
    public Map<String, AgentService> getServices() {
        return services;
    }

    public Map<String, AgentService> getPendingServices() {
        return pendingServices;
    }

    /**
     * Null for a name that never went through loadServiceClass.
     */
    public ClassLoader getClassLoader(String name) {
        return classLoaders.get(name);
    }

    /**
     * Starts services in passes: each pass starts every remaining service whose hard dependencies
     * run and whose soft ones run or are disabled, then drops the started ones from the work set.
     * Example: A has no dependencies, B needs A. If the set yields B first, B waits and A starts;
     * the next pass starts B. A pass that starts nothing throws with the names still waiting.
     * Order inside a pass follows HashSet iteration, not the order of svs, and any StartException
     * from startService aborts the whole run.
     */
    public void startServices(Collection<String> svs) throws StartException {
        String name;

        Set<String> ss = new HashSet<String>();
        ss.addAll(svs);

        Set<String> AM = new HashSet<String>();
        while (!ss.isEmpty()) {
            for (Object service : ss) {
                name = (String) service;
                ServiceDescriptor sd = serviceDescriptors.getDescriptor(name);

                // A descriptor without a class name is logged and counted as handled, so it
                // neither starts nor blocks the no-progress check.
                if (sd.getConfig().getClassName() == null) {
                    logger.warn(encodedStrings[0] + name + encodedStrings[1]);
                    AM.add(name);
                    continue;
                }

                Set<String> dependencies = sd.getDependencies();
                Set<String> softDependencies = sd.getSoftDependencies();
                if (dependencies.isEmpty() && softDependencies.isEmpty()) {
                    logger.info(encodedStrings[3] + name + "");
                    startService(name, sd);
                    logger.info(encodedStrings[2] + name + "");
                    AM.add(name);
                    continue;
                }

                // Runs before the satisfaction test, so a disabled, unknown or mutually dependent
                // hard dependency fails at once instead of waiting for a pass that never comes.
                checkDependencies(name, sd);
                if (dependenciesSatisfied(dependencies, softDependencies)) {
                    logger.info(encodedStrings[3] + name + "");
                    startService(name, sd);
                    logger.info(encodedStrings[2] + name + "");
                    AM.add(name);
                }
            }

            // No service started this pass, so further passes cannot change anything.
            if (AM.isEmpty()) {
                throw new StartException("services " + ss + " wait on dependencies that do not start");
            }
            for (String item : AM) {
                ss.remove(item);
            }

            AM.clear();
        }
    }

    /**
     * Loads the class, instantiates it, gives it the kernel context, configures and starts it, and
     * only then adds it to services; a service that fails any step is never in the map, so its
     * dependents stay unsatisfied. Every Throwable, including the null-class case thrown inside
     * the try, is logged and rethrown as a StartException carrying the formatted cause.
     */
    public void startService(String name, ServiceDescriptor sd) throws StartException {

        try {
            String serviceClassName = sd.getConfig().getClassName();
            Class serviceClass =
                    loadServiceClass(name, serviceClassName, sd.getConfig()
                            .getLibPath(), sd.getConfig().getSharedLibPath());

            if (serviceClass == null) {
                throw new StartException(encodedStrings[7] + name +
                        encodedStrings[6] + serviceClassName);
            }

            AgentService service =
                    (AgentService) ReflectionUtil.newInstance(serviceClass);
            service.setServiceContext(serviceContext);
            service.configure(sd.getConfig());
            service.start();
            services.put(name, service);

        } catch (Throwable t) {
            logger.warn(encodedStrings[8] + name + "", t);
            throw new StartException(encodedStrings[5] + name + "" +
                    ExceptionUtil.format(t));
        }

    }

    /**
     * Starts a service that the kernel made itself (the engine of the kernel's flavour, and the service that joins
     * it to the JVM's instrumentation) ahead of the listed ones.
     */
    public void startEngine(String name, Object component) throws StartException {
        // A component that is not an AgentService is only logged; no exception, and nothing is
        // registered.
        if (!(component instanceof AgentService)) {
            logger.warn(name + " is not a service: " + component);
            return;
        }
        AgentService service = (AgentService) component;
        logger.info(encodedStrings[3] + name + "");
        try {
            service.setServiceContext(serviceContext);
            // The synthetic configuration carries only the name and the component's class name;
            // every other field is null.
            service.configure(new ServiceInfoImpl(name, service.getClass().getName(), null, null, null, null, null, null, null));
            service.start();
            services.put(name, service);
            logger.info(encodedStrings[2] + name + "");
        } catch (Throwable t) {
            throw new StartException(name, t);
        }
    }

    /**
     * The shared jar path goes on the common parent loader, the class base path on a fresh child
     * loader for this service only. Any Exception is logged and turned into null, which
     * startService reports as a StartException.
     */
    private Class loadServiceClass(String name, String className, String jarFileName, String classBasePath) {
        try {
            if (jarFileName != null) {
                parentLoader.addUrl(jarFileName, false, basePath, true);
            }

            ServiceClassLoader loader = new ServiceClassLoader(parentLoader, new ConfigLogListener(logger));

            if (classBasePath != null) {
                loader.addUrl(classBasePath, false, basePath, true);
            }
            classLoaders.put(name, loader);

            return loader.loadClass(className);
        } catch (Exception ex) {
            logger.warn(encodedStrings[17] + className, ex);
            return null;
        }
    }

    /**
     * For each hard dependency, rejects it when disabled, when not among the known services, or
     * when it lists this service as a hard dependency itself. Only that direct two-service cycle
     * is caught here; longer cycles surface as the no-progress StartException in startServices.
     */
    private void checkDependencies(String serviceName, ServiceDescriptor sd) throws StartException {
        for (Object dependency : sd.getDependencies()) {
            String dependencyS = (String) dependency;
            if (serviceDescriptors.getDisabledServices().contains(dependencyS)) {
                throw new StartException(encodedStrings[13] + serviceName +
                        encodedStrings[12] + dependencyS + encodedStrings[11]);
            }

            if (!serviceDescriptors.getKnownServices().contains(dependencyS)) {
                throw new StartException(encodedStrings[13] + serviceName + encodedStrings[12] +
                        dependencyS + encodedStrings[16]);
            }

            // Reassigning sd does not change the loop, which iterates the set obtained from the
            // original descriptor when the loop began.
            sd = serviceDescriptors.getDescriptor(dependencyS);
            if (sd.getDependencies().contains(serviceName)) {
                throw new StartException(encodedStrings[13] + serviceName + encodedStrings[15] +
                        dependencyS + encodedStrings[14]);
            }
        }
    }

    /**
     * Example: hard dependencies {A} with A running, soft {X, Y} with X running and Y disabled
     * gives true; if Y were known but not yet started the result is false and the service waits
     * for a later pass.
     */
    private boolean dependenciesSatisfied(Set<String> dependencies, Set<String> softDependencies) {
        Set<String> running = CollectionUtils2.copyKeys(services);

        if (!running.containsAll(dependencies))
            return false;
        if (softDependencies == null) {
            return true;
        }

        for (Object o : softDependencies) {
            String dep = (String) o;
            if (!running.contains(dep)) {
                if (serviceDescriptors.getDisabledServices().contains(dep)) {
                    continue;
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Stops the running services, last started first, and the metric reporting.
     */
    public void shutdown() {
        // Marks shutdown first, then stops services from last started to first. Each is removed
        // before stop, so the map empties even when stop throws; such an Exception is logged under
        // the service name and the loop goes on. Metric reporting stops after all services.
        serviceContext.setShuttingDown(true);
        List<String> names = new ArrayList<String>(services.keySet());
        for (int i = names.size() - 1; i >= 0; i--) {
            AgentService service = services.remove(names.get(i));
            try {
                service.stop();
            } catch (Exception e) {
                logger.warn(names.get(i), e);
            }
        }
        configService.stopReporting();
    }

    /**
     * Called in start order, once per running service.
     */
    public void notifyAllServicesStarted() {
        for (Object value : services.values()) {
            AgentService service = (AgentService) value;
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[4] + service + "");
            }
            service.allServicesStarted();
        }
    }

    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    public IConfigService getConfigService() {
        return configService;
    }

    public IMetricAndEventReporter getMetricReporter() {
        return metricReporter;
    }

    public IEndUserMonitoringDelegate getEndUserMonitoring() {
        return endUserMonitoring;
    }

    public void unsupportedConfigure(String propertyName) {
        throw new UnsupportedOperationException();
    }

    public void unsupportedShutdown() {
        throw new UnsupportedOperationException();
    }

    public void registerObserver(Observer observer) {
        addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        deleteObserver(observer);
    }

    public static void registerCallback(LifecycleCallback callback) {
        registeredCallbacks.add(callback);
    }

    public static void runCallbacks() {

        // size() is read on every iteration, so callbacks added while running are executed in the
        // same call.
        int i = 0;
        for (; i < registeredCallbacks.size(); i++) {
            registeredCallbacks.get(i).execute();
        }
    }

    private void notifyStateChanged(boolean enabled) {
        // Observable delivers nothing unless setChanged is called first; observers receive the
        // flag boxed as a Boolean.
        setChanged();
        notifyObservers(enabled);
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    // XOR-decodes an encoded string constant
    private static String decodeString(char[] mess) {
        // XORs each char in place with one of five keys chosen by index mod 5, then interns the
        // result, so equal decoded constants share one String instance.
        for (int i = 0, bufferLength = mess.length, chunkLength = bufferLength; chunkLength > i; i++) {
            char swapper = mess[i];
            switch (i % 5) {
                case 0:
                    swapper ^= 0x65;
                    break;
                case 1:
                    swapper ^= 0x21;
                    break;
                case 2:
                    swapper ^= 0x37;
                    break;
                case 3:
                    swapper ^= 0x5a;
                    break;
                default:
                    swapper ^= 0x1c;
                    break;
            }
            mess[i] = swapper;
        }
        return new String(mess).intern();
    }

    private static char[] decodeToChars(String str) {
        char[] chars = str.toCharArray();
        // A one-character input is XORed with 0x1c here before decodeString applies its own
        // index-0 key; longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x1c;
        }
        return chars;
    }
}
