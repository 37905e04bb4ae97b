/*
 * Finds agent services packaged as subdirectories of one or more service roots, loads each from
 * its jar with its own class loader, configures and starts it, and stops it once its directory
 * disappears. The scheduler calls run once per poll interval. Each poll first makes sure this
 * manager's own MBean is registered, then scans the install root, the runtime root and the node
 * subdirectory, applies a changed service commands file, stops services whose directories have
 * gone and retries queued MBean registrations. Running services are tracked in concurrent maps
 * keyed by directory name, and deactivation state is kept in a set guarded by its own monitor.
 * setServiceContext and configure supply the context and roots that polling reads.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ServiceInfoImpl;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService2;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceBase;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceConfig;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedHashSet;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Loads dynamic services from the external service directories, starts them and stops them again
 * when their directories are removed. It also manages the registration of the dynamic service MBeans.
 */
@SuppressWarnings({ "JavaReflectionMemberAccess", "JavaDoc" })
public class DynamicServiceManager implements AgentService, Task, IDynamicServiceManager, DynamicServiceManagerMBean, DoNotObfuscate {

    // Names of the configuration properties that configure reads for the service root and the
    // commands and results file names, and the fallback values it uses when a property is absent.
    public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = getReqStr("");
    public static final String SERVICE_COMMANDS_FILE_PROP_NAME = getReqStr("");
    public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = getReqStr("");
    public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT = getReqStr("");
    public static final String SERVICE_COMMANDS_FILE_DEFAULT = getReqStr("");
    public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = getReqStr("");
    public static String MBEAN_TYPE_VALUE = DynamicServiceManager.class.getSimpleName();
    @SuppressWarnings({ "NonConstantLogger" })
    private static Logger logger = Logger.getLogger(getReqStr(""));
    private static final String LOGGER_PREFIX = getReqStr("");
    // Both timings are read from ConfigProperties once, at class load, with 30 seconds passed to
    // parseInt as the default value; they are handed to the scheduler in init.
    public static final int INITIAL_DELAY_IN_SECONDS = StringUtils.parseInt(ConfigProperties.getProperty(getReqStr("")), 30);
    public static final int POLL_INTERVAL_IN_SECONDS = StringUtils.parseInt(ConfigProperties.getProperty(getReqStr("")), 30);
    @SuppressWarnings({ "WeakerAccess" })
    public static final boolean REGISTER_MBEAN_IMMEDIATELY = StringUtils.parseBoolean(ConfigProperties.getProperty(getReqStr("")), false);
    public static final String SERVICE_PROPERTIES = getReqStr("");
    private String serviceCommandsFileName;
    private String serviceCommandsResultsFileName;
    // Maps a polled directory's absolute path to the last modification time seen for its commands
    // file. A missing entry reads as 0, meaning "never polled"; 1 is stored when a poll finds no
    // file, so a file that appears later is still applied.
    private final Map<String, Long> serviceCommandFileLastModifiedTimeMap;
    // Running services keyed by the name of the directory they were loaded from; a key already
    // present stops the same directory name from being started again under any root.
    private final Map<String, AgentService2> dynamicServiceMap;
    // Same keys as dynamicServiceMap, holding the absolute home directory path that
    // deleteRemovedServices compares against the directories found in a poll.
    private final Map<String, String> dynamicServiceHomeDirectoryMap;
    // Properties of each started service, keyed by directory name; getRegisteredDynamicServices
    // lists its keys.
    private final Map<String, Map<String, String>> servicePropertiesMap;
    // Names of services the user deactivated. Every access synchronizes on the set itself, because
    // polling and the MBean operations run on different threads.
    private final Set<String> deactivatedServices;
    private ServiceContext serviceContext;
    private File installServicesDir;
    private File runtimeServicesDir;
    private String nodeName;
    // Toggled through the MBean; while false, each poll returns at once without registering,
    // starting or stopping anything.
    private volatile boolean isMBeanEnabled = true;
    private volatile boolean mbeanRegistered;
    private ObjectName objectName;
    private ServerResolver mbeanManager;
    // Set after the roots in use are logged once; configure and setExternalServiceDirectory clear
    // it so the next poll logs the new roots.
    private boolean usingMessageWritten;
    // Created lazily on the first commands file that needs applying, then reused for later files.
    private MBeanConfigApplier commandFileProcessor;
    private ScheduledTask future = null;
    // Registrations that failed because MBean services were not available yet. The list is only
    // touched inside the synchronized registerMBean and registerPendingMBeans, so this object's
    // monitor guards it.
    private final List<PendingMBeanRegistration> pendingMBeanRegistrations = new ArrayList<PendingMBeanRegistration>();
    private static final Collection<File> EMPTY_FILE_COLLECTION = Collections.EMPTY_LIST;
    private long serviceStartTime;
    // Counts polls on which this manager's own MBean was not registered yet; it drives the
    // one-time info and warning messages in pollForNewServices.
    private int numRegistrationAttempts;
    private static final int NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD = 5;
    private static final String[] STRINGS;

    // encoded strings used by this class
    static {
        // Fills STRINGS through getReqStr; later code refers to these messages, attribute names
        // and path parts only by index.
        String[] strings = new String[41];
        strings[0] = getReqStr("");
        strings[1] = getReqStr("");
        strings[2] = getReqStr("");
        strings[3] = getReqStr("");
        strings[4] = getReqStr("");
        strings[5] = getReqStr("");
        strings[6] = getReqStr("");
        strings[7] = getReqStr("");
        strings[8] = getReqStr("");
        strings[9] = getReqStr("");
        strings[10] = getReqStr("");
        strings[11] = getReqStr("");
        strings[12] = getReqStr("");
        strings[13] = getReqStr("");
        strings[14] = getReqStr("");
        strings[15] = getReqStr("");
        strings[16] = getReqStr("");
        strings[17] = getReqStr("");
        strings[18] = getReqStr("");
        strings[19] = getReqStr("");
        strings[20] = getReqStr("");
        strings[21] = getReqStr("");
        strings[22] = getReqStr("");
        strings[23] = getReqStr("");
        strings[24] = getReqStr("");
        strings[25] = getReqStr("");
        strings[26] = getReqStr("");
        strings[27] = getReqStr("");
        strings[28] = getReqStr("");
        strings[29] = getReqStr("");
        strings[30] = getReqStr("");
        strings[31] = getReqStr("");
        strings[32] = getReqStr("");
        strings[33] = getReqStr("");
        strings[34] = getReqStr("");
        strings[35] = getReqStr("");
        strings[36] = getReqStr("");
        strings[37] = getReqStr("");
        strings[38] = getReqStr("");
        strings[39] = getReqStr("");
        strings[40] = getReqStr("");
        STRINGS = strings;
        // Runs after the field initializer, so the configured property replaces the class simple
        // name as the MBean type only when it is set.
        MBEAN_TYPE_VALUE = ConfigProperties.getProperty(getReqStr(""), MBEAN_TYPE_VALUE);
    }

    // Polling is scheduled here through init, so the scheduler starts counting the initial delay
    // as soon as the object exists.
    public DynamicServiceManager() {
        serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
        serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
        serviceCommandFileLastModifiedTimeMap = new HashMap<String, Long>();
        dynamicServiceMap = new ConcurrentHashMap<String, AgentService2>();
        dynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String, String>();
        servicePropertiesMap = new ConcurrentHashMap<String, Map<String, String>>();
        // Deactivated names go into a BoundedHashSet constructed with 500 and two entries of
        // STRINGS.
        deactivatedServices = new BoundedHashSet(500, STRINGS[34], STRINGS[35]);

        init();
    }

    // Records the start time that registerMBean measures the JMX startup delay from, then
    // schedules run repeatedly: first after INITIAL_DELAY_IN_SECONDS, then every
    // POLL_INTERVAL_IN_SECONDS.
    public void init() {
        try {
            serviceStartTime = System.currentTimeMillis();

            mbeanManager = new ServerResolver();
            future = AgentConfiguration.getScheduler().schedule(this, INITIAL_DELAY_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
            logger.info(STRINGS[23] + POLL_INTERVAL_IN_SECONDS + STRINGS[24]);
        } catch (Throwable t) {
            logger.error(STRINGS[8] + t.toString() + STRINGS[22], t);
            // Scheduling may have succeeded before a later step threw, in which case the scheduled
            // task is cancelled so no poll runs after a failed init.
            if (future != null) {
                cancelFuture();
            }
        }
    }

    /**
     * Stops polling for new services
     */
    private void cancelFuture() {
        try {
            // Passing false lets a poll already in progress finish; only future runs are stopped.
            future.cancel(false);
        } catch (Throwable t) {
            logger.error(STRINGS[8] + t.toString() + STRINGS[7], t);
        }
    }

    /**
     * Register the dynamic service manager MBean. The registration is defered until the jmx service is started.
     * @return true if the MBean is registered; false if it is not registered yet or the registration failed.
     */
    private boolean registerMBean() {
        // Starts as true so an already registered MBean reports success without any work; it is
        // set to false only while a new attempt is made.
        boolean registered = true;
        if (!mbeanRegistered) {
            try {
                registered = false;

                if (serviceContext.getService(JmxServiceBase.class) != null) {
                    long currentTimeSeconds = System.currentTimeMillis();
                    // The delay has passed once the start time plus the configured delay,
                    // converted from seconds to milliseconds, is earlier than now. With a delay of
                    // 60 seconds and 30-second polls, the polls at 30 and 60 seconds wait and the
                    // one at 90 seconds registers.
                    boolean jmxDelayCompleted = (serviceStartTime + ((long) JmxServiceConfig.startupDelayInSeconds) * 1000 < currentTimeSeconds);

                    if (REGISTER_MBEAN_IMMEDIATELY || jmxDelayCompleted) {
                        // The public overload returns the object name even when it only queues the
                        // registration, so reaching this call normally marks the MBean as
                        // registered for good.
                        registered = mbeanRegistered = registerMBean(this, getMBeanObjectName(), null) != null;
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[26]);
                    }
                }

            } catch (Throwable any) {
                logger.error(STRINGS[25], any);
                // Returns false for this poll, but because the flag is now set, every later call
                // returns true and polling proceeds without the MBean.
                mbeanRegistered = true;  // no more attempts to register
            }

        }
        return registered;
    }


    // Builds the name from the STRINGS[1] domain with a single key, STRINGS[2], whose value is
    // MBEAN_TYPE_VALUE.
    private ObjectName getMBeanObjectName() throws MalformedObjectNameException {
        String domainName = null;

        Hashtable<String, String> pathProps = new Hashtable<String, String>();
        pathProps.put(STRINGS[2], MBEAN_TYPE_VALUE);

        return new ObjectName(STRINGS[1], pathProps);
    }

    /**
     * Task.run()
     * Polls for new instances of AgentService. If discovered, the agent service is instantiated and started.
     */
    public void run() {
        // Catches everything so that an error in one poll is only logged and the scheduled task
        // keeps running on later intervals.
        try {
            pollForNewServices();
        } catch (Throwable t) {
            logger.error(STRINGS[0], t);
        }
    }

    /**
     * Polls the install services directory, the runtime services directory and, if a node name is set,
     * the node-specific subdirectory of the runtime services directory for new services.
     *
     * @throws IOException on any disk I/O problem.
     */
    private void pollForNewServices() throws IOException, ClassNotFoundException, InstantiationException,
            IllegalAccessException, AgentInitException, StartException {
        // Returning here also skips MBean registration and the removal of deleted services until
        // the manager is enabled again.
        if (!isMBeanEnabled) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[36]);
            }
            return;
        }
        // Builds the list of roots once, in the order they are polled, separated by STRINGS[40].
        // The node path is only listed under the runtime root.
        if (!usingMessageWritten) {
            StringBuilder buf = new StringBuilder();
            if (installServicesDir != null) {
                buf.append(installServicesDir.getAbsolutePath());
            }
            if (runtimeServicesDir != null) {
                if (buf.length() > 0) {
                    buf.append(STRINGS[40]);
                }
                buf.append(runtimeServicesDir.getAbsolutePath());
                if (nodeName != null) {
                    buf.append(STRINGS[40]).append(runtimeServicesDir.getAbsolutePath()).
                            append(File.separator).append(nodeName);
                }
            }
            logger.info(STRINGS[38] + buf.toString() + "");
            usingMessageWritten = true;
        }
        // No service is loaded before this manager's own MBean is registered. Tracing the counter:
        // the first failure finds 0, logs info and leaves 1; later failures leave 2, 3, 4, and the
        // one that leaves 5 logs the warning once.
        if (!registerMBean()) {
            if (numRegistrationAttempts++ == 0) {
                logger.info(STRINGS[39]);
            } else if (numRegistrationAttempts == NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD) {
                String message = String.format(STRINGS[37], NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD);
                logger.warn(message);
            }
            return;
        }
        List<File> existingServices = new ArrayList<File>();
        if (installServicesDir != null) {
            // The node directory is skipped while scanning the runtime root and then scanned as a
            // root of its own, so its subdirectories count as services and it is not started as a
            // service itself.
            existingServices.addAll(pollDirectoryForNewServices(installServicesDir, null));
        }
        if (runtimeServicesDir != null) {
            existingServices.addAll(pollDirectoryForNewServices(runtimeServicesDir, nodeName));
            if (nodeName != null) {
                File nodeDir = new File(runtimeServicesDir, nodeName);
                existingServices.addAll(pollDirectoryForNewServices(nodeDir, null));
            }
        }

        // Removal runs only after every root has been scanned, because existingServices must hold
        // the directories of all roots; a directory missing from every root means its service is
        // stopped.
        deleteRemovedServices(existingServices);
        registerPendingMBeans();
    }

    /**
     * Polls the specified directory for new dynamic services.  If new services are discovered,
     * they are instantiated and started.
     *
     * @param dir             the directory to check for new service jarfiles
     * @param skipDirectory   if non-null, specifies a subdirectory to skip when searching.  Typically used to skip
     *                        the node-specific directory.
     * @return Collection of File objects representing the directories which are still containing services
     * @throws IOException    on any IO error
     */
    private Collection<File> pollDirectoryForNewServices(File dir, String skipDirectory) throws IOException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, AgentInitException, StartException {
        // Stays the shared empty list when the directory is missing or cannot be listed, so every
        // service under it then counts as removed.
        Collection<File> existingServices = EMPTY_FILE_COLLECTION;
        Long lastModifiedObj = serviceCommandFileLastModifiedTimeMap.get(dir.getAbsolutePath());
        long lastModified = lastModifiedObj != null ? lastModifiedObj : 0L;
        long origLastModified = lastModified;   // should store if lastModified is different after processing
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                existingServices = new ArrayList<File>();
                for (File f : files) {
                    if (f.isDirectory()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(STRINGS[15] + f.getAbsolutePath());
                        }
                        // Each subdirectory that is not skipped is counted as existing even when
                        // it is deactivated or fails to parse, so a service that is already
                        // running is not stopped for those reasons.
                        if (skipDirectory == null || !skipDirectory.equals(f.getName())) {
                            existingServices.add(f);
                            if (!dynamicServiceMap.containsKey(f.getName())) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(STRINGS[13] + f.getName());
                                }
                                // this is a new service, pick it up
                                boolean serviceDeactivated;
                                synchronized (deactivatedServices) {
                                    serviceDeactivated = deactivatedServices.contains(f.getName());
                                }
                                if (!serviceDeactivated) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(f.getName() + STRINGS[11]);
                                    }
                                    // Returns null when no jar in the directory names an entry
                                    // class, in which case the directory is only logged and is
                                    // tried again on the next poll.
                                    ServiceDescriptor serviceInfo = parseServiceInfo(f.getAbsolutePath(), f.getName());
                                    if (serviceInfo != null) {
                                        String className = serviceInfo.getConfig().getClassName();
                                        logger.info(STRINGS[12] + className);
                                        // A fresh loader per service, parented to this class's
                                        // loader, keeps each service's jar and the optional
                                        // STRINGS[10] entry in its directory separate from other
                                        // services.
                                        ServiceClassLoader loader = new ServiceClassLoader(getClass().getClassLoader(), new ConfigLogListener(logger));
                                        loader.addUrl(serviceInfo.getJarPath(), true, null, true);
                                        if (new File(f + File.separator + STRINGS[10]).exists()) {
                                            loader.addUrl(f + File.separator + STRINGS[10], true, null, true);
                                        }

                                        Class<?> clazz = loader.loadClass(className);
                                        if (logger.isDebugEnabled()) {
                                            logger.debug(STRINGS[14] + clazz);
                                        }
                                        AgentService2 dynamicService = (AgentService2) ReflectionUtil.newInstance(clazz);

                                 
                                        // Order matters: the service gets its context and
                                        // configuration before start. It is recorded in the maps
                                        // only after start returns, so if any step throws, the
                                        // exception ends the whole poll in run and the directory
                                        // is picked up again next time.
                                        dynamicService.setServiceContext(serviceContext);
                                        dynamicService.configure(serviceInfo.getConfig());
                                        dynamicService.setServiceManager(this);
                                        dynamicService.start();
                                        // notify the controller of the process start
                                        notifyControllerNewServiceStarted(f.getName(), className);
                                        dynamicServiceMap.put(f.getName(), dynamicService);

                                        dynamicServiceHomeDirectoryMap.put(f.getName(), f.getAbsolutePath());
                                        servicePropertiesMap.put(f.getName(), serviceInfo.getConfig().getProperties());
                                    } else if (logger.isDebugEnabled()) {
                                        logger.debug(STRINGS[9] + f.getName());
                                    }
                                }
                            }
                        }
                    } else {
                        // we may have a file designating a batch of management commands to be run.
                        // the name of the designating file should match the configured service commands file name
                        if (f.getName().equals(serviceCommandsFileName)) {
                            // check if the file was modified after the last time it was seen
                            if (f.lastModified() > lastModified) {
                                if (lastModified > 0) { // wasn't just started up
                                    if (commandFileProcessor == null) {
                                        commandFileProcessor = new MBeanConfigApplier(this.mbeanManager);
                                    }
                                    File resultsFile = new File(dir, serviceCommandsResultsFileName);
                                    // Unsuccessful commands are recorded in the results file
                                    // placed in the same directory; the first two entries of the
                                    // returned array are reported to the controller.
                                    int[] results = commandFileProcessor.applyConfig(f, resultsFile);
                                    // send a notification about the processing outcome
                                    notifyControllerCommandFileProcessed(f, resultsFile, results);
                                }
                                lastModified = f.lastModified();
                            }
                        }
                    }
                }
            }
        }
        // Storing 1 instead of 0 marks the directory as seen, so the first commands file to appear
        // after startup is applied instead of only being recorded.
        if (lastModified == 0L) {
            lastModified = 1L;    // receiving 0L may mean we might miss the initial file
        }
        // The map is written only when the stored time changes, which leaves it untouched on a
        // steady poll.
        if (lastModified != origLastModified) {
            serviceCommandFileLastModifiedTimeMap.put(dir.getAbsolutePath(), lastModified);
        }
        return existingServices;
    }

    /**
     * Checks the existingServices and shuts down any service which is no longer in this list.
     * @param existingServices  a list of existing service root directories
     */
    private void deleteRemovedServices(List<File> existingServices) {
        // Iterates the home directory map, not the service map, and removes entries through the
        // iterator, which the concurrent map supports while other threads read it.
        for (Iterator<Map.Entry<String, String>> it = dynamicServiceHomeDirectoryMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            String serviceName = entry.getKey();
            String homeDir = entry.getValue();

            // Matching is by absolute path, so a service counts as present only if its own home
            // directory was found. A directory with the same name under another root does not keep
            // it alive.
            boolean serviceRemoved = true;
            for (File existingDir : existingServices) {
                if (existingDir.getAbsolutePath().equals(homeDir)) {
                    serviceRemoved = false;
                    break;
                }
            }
            if (serviceRemoved) {
                // clean up the dynamic service;  its home directory has been removed
                AgentService2 dynamicService = dynamicServiceMap.remove(serviceName);
                if (dynamicService != null) {
                    try {
                        // A failing stop is logged and skipped. The entry is still removed below,
                        // so stop is not called again on a later poll.
                        dynamicService.stop();
                        logger.info(STRINGS[31] + serviceName + STRINGS[33]);
                        notifyControllerNewServiceStopped(serviceName);
                    } catch (Throwable t) {
                        // log and continue
                        logger.error(STRINGS[32] + serviceName, t);
                    }

                }
                it.remove();
            }
        }
    }

    /**
     * Notifies the controller of the service startup
     * @param serviceName    the service name
     */
    private void notifyControllerNewServiceStarted(String serviceName, String className) {
        // Each notification builds an INFO agent event stamped with Clock.now and hands it to an
        // AgentEventSender, with the scheduler as the environment sink.
        AgentEventData startEvent = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT,
                null, STRINGS[20] + serviceName + STRINGS[21] + className);
        EnvironmentInfo sink = AgentConfiguration.getScheduler();
        new AgentEventSender(startEvent, serviceContext, sink).send();
    }

    /**
     * Notifies the controller of the service shutdown
     * @param serviceName    the service name
     */
    private void notifyControllerNewServiceStopped(String serviceName) {
        AgentEventData stopEvent = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT,
                null, STRINGS[18] + serviceName + STRINGS[17]);
        EnvironmentInfo sink = AgentConfiguration.getScheduler();
        new AgentEventSender(stopEvent, serviceContext, sink).send();
    }

    /**
     * Notifies the controller of the processing of the service commands file
     * @param commandsFile    the service commands file just processed
     * @param resultsFile     the results file where unsuccessful commands are recorded
     */
    private void notifyControllerCommandFileProcessed(File commandsFile, File resultsFile, int[] results) {
        // Reports the commands file, the first two entries of the results array in order, and the
        // results file path, all joined into one message.
        AgentEventData startEvent = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT,
                null, STRINGS[30] + commandsFile.toString() +
                STRINGS[29] + Integer.toString(results[0]) +
                STRINGS[27] + Integer.toString(results[1]) +
                STRINGS[28] +
                resultsFile.toString());
        EnvironmentInfo sink = AgentConfiguration.getScheduler();
        new AgentEventSender(startEvent, serviceContext, sink).send();
    }

    /**
     * Parses the service info.
     */
    private ServiceDescriptor parseServiceInfo(String absolutePath, String serviceName) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[15] + absolutePath);
        }
        // jarInfo holds the jar path, the entry class name and the properties file name, in that
        // order, as returned by locateServiceJarFile.
        String[] jarInfo = locateServiceJarFile(absolutePath);
        if (jarInfo == null) {
            return null;
        }
        String className = jarInfo[1];
        logger.info(STRINGS[19] + className + "");
        // The properties file name comes from the jar manifest and is resolved inside the service
        // directory. A missing file leaves the properties empty instead of failing.
        String propertiesFileName = absolutePath + File.separator + jarInfo[2];
        Properties props = new Properties();
        File propFile = new File(propertiesFileName);
        if (propFile.exists()) {
            try (FileInputStream in = new FileInputStream(propertiesFileName)) {
                props.load(in);
            }
        }
        return new ServiceInfoImpl(serviceName, className, null, null, convertNameValuePairsToMap(props), null, null, null, jarInfo[0]);

    }

    /**
     * Searches the directory for a service jar file whose manifest names the class implementing
     * the AgentService interface
     *
     * @return String[] containing the jar file path name, the agent service class name and the name of the properties file
     */
    private String[] locateServiceJarFile(String directory) {
        // Returns the first jar whose manifest has the STRINGS[6] attribute. File.listFiles gives
        // no ordering, so when a directory holds several such jars, which one is used is not
        // fixed.
        for (File f : new File(directory).listFiles()) {
            if (!f.isDirectory() && f.getName().endsWith(STRINGS[3])) {
                try (JarFile jarFile = new JarFile(f)) {
                    Manifest manifest = jarFile.getManifest();
                    if (manifest != null) {
                        String entryClass = manifest.getMainAttributes().getValue(STRINGS[6]);
                        if (entryClass != null) {
                            String propertiesFile = manifest.getMainAttributes().getValue(STRINGS[5]);
                            // Falls back to SERVICE_PROPERTIES when the manifest does not name a
                            // properties file.
                            if (propertiesFile == null) {
                                propertiesFile = SERVICE_PROPERTIES;
                            }
                            return new String[] { f.getAbsolutePath(), entryClass, propertiesFile };
                        }
                    }
                } catch (IOException e) {
                    // An unreadable jar is logged and skipped, and the search goes on with the
                    // next file.
                    logger.warn(e.toString() + STRINGS[4] + f.getAbsolutePath(), e);
                }
            }
        }
        return null;
    }

    /**
     * Converts the specified Properties object into a Map
     * @param props    the Properties to convert
     * @return Map representing the specified Properties object
     */
    private Map<String, String> convertNameValuePairsToMap(Properties props) {
        // propertyNames also covers defaults chained into the Properties object; a null argument
        // yields an empty map.
        Map<String, String> map = new HashMap<String, String>();
        if (props != null) {
            Enumeration keys = props.propertyNames();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                map.put(name, props.getProperty(name));
            }
        }
        return map;
    }

    /**
     * AgentService.getName()
     * The "name" of this agent service if the class name.
     *
     * @return String
     */
    @SuppressWarnings({ "WeakerAccess" })
    public String getName() {
        return DynamicServiceManager.class.getSimpleName();
    }


    /**
     * AgentService.setServiceContext()
     */
    public void setServiceContext(ServiceContext context) {
        serviceContext = context;
    }

    /**
     * AgentService.configure()
     */
    public void configure(ConfigData config) throws AgentInitException {
        // Any failure here is logged and polling is cancelled for good, since nothing else in this
        // class reschedules it.
        try {
            String externalServiceDirectoryName = config.getProperties().get(EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);
            if (externalServiceDirectoryName != null) {
                installServicesDir = new File(externalServiceDirectoryName);
                // A configured path that is not an existing directory is not used directly; it is
                // then read as a name under the kernel install directory. For example, a value of
                // "svc" that does not exist becomes the install directory plus "svc".
                if (!installServicesDir.exists() || !installServicesDir.isDirectory()) {
                    installServicesDir = null;
                }
            }
            if (installServicesDir == null) {
                IAgentKernel kernel = ( JavaAgent.getInstance()).getKernel();
                StringBuilder sb = new StringBuilder();
                sb.append(kernel.getInstallDir());
                sb.append(File.separator);
                // look for an alternate external services directory name, else use default
                String externalServicesDirectoryName = externalServiceDirectoryName != null ?
                        externalServiceDirectoryName : EXTERNAL_SERVICE_DIRECTORY_DEFAULT;
                sb.append(externalServicesDirectoryName);
                installServicesDir = new File(sb.toString());
            }
            serviceCommandsFileName = config.getProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
            if (serviceCommandsFileName == null) {
                serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
            }
            serviceCommandsResultsFileName = config.getProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
            if (serviceCommandsResultsFileName == null) {
                serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
            }
            AgentContext agentContext = AgentContext.getInstance();
            String runtimeDirName = agentContext.getRuntimeDirectory();
            if (runtimeDirName != null) {
                // look for an alternate external services directory name, else use default
                String externalServicesDirectoryName = externalServiceDirectoryName != null ?
                        externalServiceDirectoryName : EXTERNAL_SERVICE_DIRECTORY_DEFAULT;
                runtimeServicesDir = new File(runtimeDirName, externalServicesDirectoryName);

                // When the install and runtime roots resolve to the same path, only the runtime
                // root and its node subdirectory are polled, so no service is found twice.
                if (runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath())) {
                    // the two directories are the same, only use the runtime node-specific directories
                    installServicesDir = null;
                }
            }
            nodeName = agentContext.getNodeConfig().hasNodeName() ? agentContext.getNodeConfig().getNodeName() : null;
            usingMessageWritten = false;  // even if we were and they've changed the directory
        } catch (Throwable t) {
            logger.error(STRINGS[8] + t.toString() + STRINGS[16], t);
            if (future != null) {
                cancelFuture();
            }
        }
    }

    /**
     * AgentService.start()
     */
    public void start() throws StartException {
    }

    public void allServicesStarted() {
    }

    /**
     * AgentService.stop()
     */
    public void stop() throws StopException {
    }

    public void hotDisable() {
        // Holding the set's lock for the whole loop keeps deactivation from changing mid-loop.
        // Each service is checked by its own getName() value.
        synchronized (deactivatedServices) {
            for (AgentService2 service : dynamicServiceMap.values()) {
                if (!deactivatedServices.contains(service.getName())) {
                    service.hotDisable();
                }
            }
        }
    }

    public void hotEnable() {
        synchronized (deactivatedServices) {
            for (AgentService2 service : dynamicServiceMap.values()) {
                if (!deactivatedServices.contains(service.getName())) {
                    service.hotEnable();
                }
            }
        }
    }

    /**
     *  Registers the MBean if MBean services are available.  If unavailable, then the MBean registration request
     *  is queued up until MBean services are available.
     *
     * @param mbean           the MBean to be registered
     * @param realObjectName  the ObjectName under which it is to be registered
     * @param service         the service instance if there is one.
     * @return ObjectName representing the registered object.
     */
    public synchronized ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName realObjectName, AgentService2 service) {
        // Queued registrations are retried first, so earlier requests get a chance before this
        // one. If this one fails, it is queued and its requested name is returned anyway, so
        // callers always get a name back.
        registerPendingMBeans();
        ObjectName result = _registerMBean(mbean, realObjectName, service);
        if (result == null) {
            PendingMBeanRegistration registration = new PendingMBeanRegistration(this, mbean, realObjectName, service);
            pendingMBeanRegistrations.add(registration);
            result = realObjectName;
        }
        return result;
    }

    /**
     *  Attempt to register any mbeans which have been placed on the mbean registration list.
     *  Registrations which complete will be removed from the list.
     *
     */
    private synchronized void registerPendingMBeans() {
        // Registrations that succeed are dropped from the list and failures stay for the next
        // retry, which runs on each poll and on each new registration.
        Iterator<PendingMBeanRegistration> it = pendingMBeanRegistrations.iterator();
        while (it.hasNext()) {
            PendingMBeanRegistration registration = it.next();
            ObjectName objectName = _registerMBean(PendingMBeanRegistration.getMBean(registration),
                    PendingMBeanRegistration.getObjectName(registration), PendingMBeanRegistration.getService(registration));
            if (objectName != null) {
                it.remove();
            }
        }
    }

    private ObjectName _registerMBean(IDynamicMBeanBase mbean, ObjectName realObjectName, AgentService2 service) {
        return mbeanManager.registerMBean(mbean, realObjectName, service);
    }

    public void deregisterMBean(ObjectName objectName) {
        mbeanManager.deregisterMBean(objectName);
    }

    public String[] getMBeanServerDomainNames() {
        return mbeanManager.getMBeanServerDomainNames();
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public String getNodeProperty(String key) {
        return (serviceContext.getKernel()).getConfigManager().getNodeProperty(key);
    }

    public boolean isEnabled() {
        return isMBeanEnabled;
    }

    public void setEnabled(boolean enabled) {
        isMBeanEnabled = enabled;
    }

    public String getDynamicServiceMBeanObjectNames() {
        return mbeanManager.getDynamicServiceMBeanObjectNames();
    }

    public String getRegisteredDynamicServices() {
        StringBuilder services = new StringBuilder();
        for (String serviceName : servicePropertiesMap.keySet()) {
            if (services.length() > 0) {
                services.append("");
            }
            services.append(serviceName);
        }
        return services.toString();
    }

    public void deactivateService(String serviceName) {
        synchronized (deactivatedServices) {
            deactivatedServices.add(serviceName);
        }
        // The name is recorded before the running service, if any, is disabled, so a directory not
        // loaded yet is also kept from starting on later polls.
        AgentService2 service = dynamicServiceMap.get(serviceName);
        if (service != null) {
            service.hotDisable();
        }
    }

    public void activateService(String serviceName) {
        boolean notActivatedAlready = false;
        synchronized (deactivatedServices) {
            // remove reports whether the name was in the set, so hotEnable is called only for
            // services that were actually deactivated.
            notActivatedAlready = deactivatedServices.remove(serviceName);
        }
        if (notActivatedAlready) {
            AgentService2 service = dynamicServiceMap.get(serviceName);
            if (service != null) {
                service.hotEnable();
            }
        }
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public Logger createLogger(String loggerName) {
        return Logger.getLogger(LOGGER_PREFIX + loggerName);
    }

    public String getExternalServiceDirectory() {
        // Falls back to the runtime root when the install root is unset, which configure does when
        // both roots resolve to the same path.
        return (installServicesDir != null ? installServicesDir : runtimeServicesDir).toString();
    }

    public void setExternalServiceDirectory(String newName) {
        // Takes effect on the next poll and resets the message flag so that poll logs the new
        // root.
        installServicesDir = new File(newName);
        usingMessageWritten = false;
    }

    // Runs toCharBuffer and then decodeString on the given text; the static fields and STRINGS
    // rely on it at class load.
    private static String getReqStr(String enc) {
        return decodeString(toCharBuffer(enc));
    }

    private static char[] toCharBuffer(String string) {
        char[] charArray = string.toCharArray();
        // A single-character string is XORed with 21 once more before decodeString applies its own
        // key to that character.
        if (charArray.length == 1) {
            charArray[0] ^= 21;  // strings shorter than two chars get an extra mask
        }
        return charArray;
    }

    // Rewrites the array in place, XORing each character with one of five keys chosen by its index
    // modulo 5, then interns the result. toCharArray returned a fresh array, so the input string
    // itself is unchanged.
    private static String decodeString(char[] xorBuf) {
        char[] ret = xorBuf;
        for (int i = 0, len = ret.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    ret[i] = (char) (ret[i] ^ 83);
                    break;
                case 1:
                    ret[i] = (char) (ret[i] ^ 72);
                    break;
                case 2:
                    ret[i] = (char) (ret[i] ^ 70);
                    break;
                case 3:
                    ret[i] = (char) (ret[i] ^ 49);
                    break;
                default:
                    ret[i] = (char) (ret[i] ^ 21);
                    break;
            }
        }
        return new String(ret).intern();
    }

}
