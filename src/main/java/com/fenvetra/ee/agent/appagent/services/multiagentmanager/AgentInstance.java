/*
 * Starts one agent from its own class loader while a manager service runs several agents side by
 * side. Each instance reads its settings from a Properties object, and in manager mode it fills
 * gaps from the host agent's configuration channel. start() saves the process-wide system
 * properties, publishes this instance's settings as system properties, and copies the per-node
 * directory. It then loads the agent class and calls its start method, optionally bootstraps a
 * lifecycle object, and finally restores the saved properties. This keeps one instance's settings
 * from leaking into the next instance started in the same JVM.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * One instance per managed agent; instanceId keeps node names, work directories and the last
 * published property distinct between instances sharing the same JVM.
 */
public class AgentInstance implements AppAgentService {

    protected static Logger log;
    /**
     * Class loaded through the agent's own loader when classes are shared with the host agent; its
     * static method receives AgentClassLoader.sharedInstance.
     */
    protected static final String sharedClassName;
    /**
     * Class looked up through the agent's shared class loader during shutdown().
     */
    protected static final String shutdownClassName;
    private static final String unusedName;
    // Stored in place of a system property that was not set before the agent started
    private static final String unsetMarker;
    /**
     * Owning manager; consulted in loadAgentMethod to decide whether classes are shared with the
     * host agent.
     */
    protected final MultiAgentManagerService service;
    private final int instanceId;
    protected String nodeName;
    private String componentName;
    private String applicationName;
    private String controllerHost;
    private String entryInterceptor;
    private String exitInterceptor;
    private String exitCallCollector;
    private String exitCallResolver;
    private String transactionDefinitions;
    private String workDirectory;
    private boolean useSsl;
    private int controllerPort;
    private int secondaryPort;
    protected final String baseDirectory;
    /**
     * Set by loadAgentMethod; getSharedClassLoader and therefore bootstrap and shutdown rely on it
     * being non-null.
     */
    protected Class<?> agentClass;
    /**
     * Both classpathUrls and bootstrapClassName must be set through their setters before start()
     * for bootstrap() to run.
     */
    protected URL[] classpathUrls;
    protected String bootstrapClassName;
    /**
     * Null until bootstrap() instantiates it; shutdown() only stops it when present.
     */
    protected AgentLifecycle lifecycle;
    private AgentId agentId;

    // System properties saved before and restored after starting an agent
    private static final String[] propertyNames;

    /**
     * All configuration is resolved here once; later changes to the passed Properties have no
     * effect.
     */
    protected AgentInstance(int instanceId, String baseDirectory, MultiAgentManagerService service, Properties properties, boolean manager) {
        this.instanceId = instanceId;
        this.baseDirectory = baseDirectory;
        this.service = service;
        this.readProperties(properties, manager);
    }

    /**
     * Values absent from properties stay null, and the numeric and boolean fields keep their
     * defaults (port 0, secondary port 0, SSL false) unless a string was given. Only a manager
     * instance falls back to the configuration channel for host, application, component, node
     * name, port and work directory; a non-manager instance can end up with nulls that
     * applySystemProperties cannot publish.
     */
    private void readProperties(Properties properties, boolean manager) {
        String portStr = null;
        String useSslStr = null;
        String secondaryPortStr = null;
        if (properties != null) {
            this.controllerHost = properties.getProperty(strings[7]);
            this.applicationName = properties.getProperty(strings[13]);
            this.componentName = properties.getProperty(strings[14]);
            this.nodeName = properties.getProperty(strings[15]);
            useSslStr = properties.getProperty(strings[16]);
            this.entryInterceptor = properties.getProperty(strings[17]);
            this.exitInterceptor = properties.getProperty(strings[8]);
            this.exitCallCollector = properties.getProperty(strings[5]);
            this.exitCallResolver = properties.getProperty(strings[6]);
            this.transactionDefinitions = properties.getProperty(strings[9]);
            this.workDirectory = properties.getProperty(strings[11]);
            secondaryPortStr = properties.getProperty(strings[10]);
            portStr = properties.getProperty(strings[12]);
        }
        if (portStr != null) {
            // 8090 is handed to StringUtils.parseInt as the fallback for a port string that is
            // present; an absent string leaves the port for the manager fallback below.
            this.controllerPort = StringUtils.parseInt(portStr, 8090);
        }
        if (useSslStr != null) {
            this.useSsl = StringUtils.parseBoolean(useSslStr, false);
        }
        if (secondaryPortStr != null) {
            this.secondaryPort = StringUtils.parseInt(secondaryPortStr, 0);
        }
        if (manager) {
            IConfigurationChannel configChannel = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel();
            if (this.controllerHost == null) {
                this.controllerHost = configChannel.getControllerHost();
            }
            if (this.applicationName == null) {
                this.applicationName = configChannel.getApplicationName();
            }
            if (this.componentName == null) {
                this.componentName = configChannel.getComponentName();
            }
            // The channel's node name gets the instance id appended, e.g. node "web" with
            // instanceId 3 becomes "web3", so sibling agents report distinct nodes.
            if (this.nodeName == null) {
                this.nodeName = configChannel.getComponentNodeName();
                this.nodeName += ("" + Integer.toString(this.instanceId));
            }
            // Checks portStr rather than the port value, so an explicitly configured port is never
            // overridden by the channel.
            if (portStr == null) {
                this.controllerPort = configChannel.getControllerPort();
            }
            // Must run after the node name is resolved above, because createWorkDir builds its
            // path from nodeName.
            if (this.workDirectory == null) {
                this.workDirectory = this.createWorkDir();
            }
        }
    }

    /**
     * Publishes this instance's settings as JVM system properties for the agent being started to
     * read. System.setProperty throws NullPointerException on a null value, so component, node,
     * application name and controller host must be non-null by now. Every key written here also
     * appears in propertyNames; a key added here without being added there would not be restored
     * after start().
     */
    protected void applySystemProperties() {
        System.setProperty(strings[22], this.componentName);
        System.setProperty(strings[23], this.nodeName);
        System.setProperty(strings[33], this.applicationName);
        System.setProperty(strings[25], this.controllerHost);
        System.setProperty(strings[24], Integer.toString(this.controllerPort));
        System.setProperty(strings[26], this.baseDirectory);
        System.setProperty(strings[30], Boolean.toString(this.useSsl));
        // Exit-interceptor property is written only when an entry interceptor exists, and is set
        // to an empty value when no exit interceptor is configured.
        if (this.entryInterceptor != null) {
            System.setProperty(strings[21], this.entryInterceptor);
            if (this.exitInterceptor != null) {
                System.setProperty(strings[32], this.exitInterceptor);
                if (AgentFlags.flagValue != 0) {
                    System.setProperty(strings[32], "");
                }
            } else {
                System.setProperty(strings[32], "");
            }
        }
        // Settings are nested: the secondary port is published only with a collector, the resolver
        // only with a collector, and transaction definitions only with a resolver.
        if (this.exitCallCollector != null) {
            System.setProperty(strings[29], this.exitCallCollector);
            System.setProperty(strings[27], Integer.toString(this.secondaryPort));
            if (this.exitCallResolver != null) {
                System.setProperty(strings[36], this.exitCallResolver);
                if (this.transactionDefinitions != null) {
                    System.setProperty(strings[31], this.transactionDefinitions);
                }
            }
        }
        if (this.workDirectory != null) {
            System.setProperty(strings[28], this.workDirectory);
        }
        // Final property combines a fixed prefix with instanceId so each started agent sees its
        // own value.
        System.setProperty(strings[35], strings[34] + Integer.toString(this.instanceId));
    }

    /**
     * Snapshots the current value of each name in propertyNames, storing unsetMarker for names
     * that had no value, so restoreSystemProperties can tell "restore" from "remove".
     */
    protected static Properties captureSystemProperties() {
        int i = AgentFlags.flagValue;
        Properties properties = new Properties();
        for (String property : propertyNames) {
            String oldValue = System.getProperty(property);
            if (oldValue != null) {
                properties.setProperty(property, oldValue);
                if (i != 0) {
                    properties.setProperty(property, unsetMarker);
                }
            } else {
                properties.setProperty(property, unsetMarker);
            }
            if (i != 0) {
                break;
            }
        }
        return properties;
    }

    /**
     * Reverses captureSystemProperties: entries holding the unsetMarker reference are removed from
     * the system properties, all others are set back to their saved value. The check compares
     * references, so it matches exactly the entries captureSystemProperties stored as the marker.
     */
    protected static void restoreSystemProperties(Properties properties) {
        int i = AgentFlags.flagValue;
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (value != unsetMarker) {
                System.setProperty(key, value);
                if (i != 0) {
                    System.getProperties().remove(key);
                }
            } else {
                System.getProperties().remove(key);
            }
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Path is temp directory / fixed folder / nodeName. StringBuilder throws NullPointerException
     * if the temp-directory property is unset. The result of mkdirs() is ignored, so the path is
     * returned even when creation fails.
     */
    private String createWorkDir() {
        String tmpDir = System.getProperty(strings[1]);
        StringBuilder sb = new StringBuilder(tmpDir);
        sb.append(File.separator)
                .append(strings[0])
                .append(File.separator)
                .append(this.nodeName);
        new File(sb.toString()).mkdirs();
        return sb.toString();
    }

    /**
     * controllerVersion is used as a directory path. The target directory under baseDirectory is
     * created even when there is nothing to copy.
     */
    protected void copyDirectories(String controllerVersion, String agentVersion) throws IOException {
        File targetDir = new File(
                new File(new File(this.baseDirectory), strings[3]), this.nodeName);
        targetDir.mkdirs();
        File sourceDir = new File(
                new File(new File(controllerVersion), strings[3]), agentVersion);
        // Copying happens only when the source exists as a directory; with a null filter
        // FileUtils.copyDirectory copies everything under it.
        if (sourceDir.isDirectory()) {
            FileUtils.copyDirectory(sourceDir, targetDir, null);
        }
    }

    /**
     * The finally block restores the saved properties whether loading, invoking or bootstrapping
     * fails, so the published settings exist only while the agent's start method and bootstrap
     * run.
     */
    public void start(Instrumentation instr, URL[] urls, String controllerVersion, String agentVersion) throws Exception {
        Properties oldProps = AgentInstance.captureSystemProperties();

        try {
            this.applySystemProperties();
            this.copyDirectories(controllerVersion, agentVersion);
            // Loading and invoking must happen after applySystemProperties, since the agent reads
            // its settings from the properties published there.
            Method startMethod = this.loadAgentMethod(urls);
            startMethod.invoke(null, "", instr);
            if (this.classpathUrls != null && this.bootstrapClassName != null) {
                this.bootstrap();
            }
        }
        finally {
            AgentInstance.restoreSystemProperties(oldProps);
        }
    }

    /**
     * Each call creates a new AgentClassLoader whose parent is the loader of this class and
     * replaces agentClass. A failure while handing over the shared instance is logged and does not
     * stop the agent from starting. The returned method must be public and take (String,
     * Instrumentation); start() invokes it statically.
     */
    private Method loadAgentMethod(URL[] urls) throws NoSuchMethodException, MalformedURLException, ClassNotFoundException {
        AgentClassLoader agentClassLoader = new AgentClassLoader(urls, AgentInstance.class.getClassLoader());
        this.agentClass = agentClassLoader.loadClass(strings[18]);
        if (this.service.isShouldShareClassesWithHostAgent()) {
            try {
                Class<?> sharedClass = agentClassLoader.loadClass(sharedClassName);
                Method m = sharedClass.getMethod(strings[20], AgentClassLoader.sharedInstance.getClass());
                m.setAccessible(true);
                m.invoke(null, new Object[]{AgentClassLoader.sharedInstance});
            }
            catch (Exception e) {
                log.error(e.toString(), e);
            }
        }
        return this.agentClass.getMethod(strings[19], String.class, Instrumentation.class);
    }

    /**
     * Calls a public no-argument static method on agentClass and casts its result; throws
     * NullPointerException if loadAgentMethod has not run yet.
     */
    private ClassLoader getSharedClassLoader() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = this.agentClass.getMethod(strings[4]);
        return (ClassLoader) m.invoke(null);
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public String getComponentName() {
        return this.componentName;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setClasspathUrls(URL[] classpathUrls) {
        this.classpathUrls = classpathUrls;
    }

    public void setBootstrapClassName(String bootstrapClassName) {
        this.bootstrapClassName = bootstrapClassName;
    }

    /**
     * The bootstrap class is loaded by a child URLClassLoader over classpathUrls whose parent is
     * the agent's shared loader, so it can see the agent's classes. It is created with its
     * no-argument constructor and must implement AgentLifecycle. When the shared loader is null,
     * nothing is instantiated and a warning is logged.
     */
    protected void bootstrap() throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, ClassNotFoundException,
            InstantiationException {
        ClassLoader loader = this.getSharedClassLoader();
        if (loader != null) {
            URLClassLoader ldr = new URLClassLoader(this.classpathUrls, loader);
            Class<?> clz = ldr.loadClass(this.bootstrapClassName);
            this.lifecycle = (AgentLifecycle) clz.newInstance();
            this.lifecycle.initialize(this.nodeName, this.getAgentId(), this.baseDirectory);
            if (AgentFlags.flagValue == 0) {
                return;
            }
        }
        log.warn(strings[2]);
    }

    /**
     * Stops the lifecycle first, then calls into the agent's shutdown class; any reflective
     * failure, including an agent that was never loaded, is logged rather than thrown.
     */
    void shutdown() {
        if (this.lifecycle != null) {
            this.lifecycle.stop();
        }
        try {
            ClassLoader loader = this.getSharedClassLoader();
            Class<?> shutdownClazz = loader.loadClass(shutdownClassName);
            Object instance = shutdownClazz.getMethod("").invoke(null);
            Method m = shutdownClazz.getMethod("");
            m.invoke(instance);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

    /**
     * Built lazily on first call and cached.
     */
    public AgentId getAgentId() {
        if (this.agentId == null) {
            this.agentId = new AgentId(this.applicationName, this.componentName, this.nodeName,
                    this.controllerHost, this.controllerPort, this.entryInterceptor, this.exitInterceptor);
        }
        return this.agentId;
    }

    /**
     * Only a single-character array is XORed; longer input is returned unchanged.
     */
    private static char[] encodeChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x76;
        }

        return chars;
    }

    /**
     * XORs each char in place with one of five keys picked by index modulo 5, then interns the
     * resulting string.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x6b;
                    break;
                case 1:
                    chars[i] ^= 0x60;
                    break;
                case 2:
                    chars[i] ^= 0x1b;
                    break;
                case 3:
                    chars[i] ^= 0x62;
                    break;
                default:
                    chars[i] ^= 0x76;
                    break;
            }
        }
        return new String(chars).intern();
    }

    private static final String[] strings;

    static {
        // Array size matches the indices 0 to 36 used across the class.
        String[] values = new String[37];
        sharedClassName = decodeChars(encodeChars(""));
        shutdownClassName = decodeChars(encodeChars(""));
        unusedName = decodeChars(encodeChars(""));
        unsetMarker = decodeChars(encodeChars(""));
        values[0] = decodeChars(encodeChars(""));
        values[1] = decodeChars(encodeChars(""));
        values[2] = decodeChars(encodeChars(""));
        values[3] = decodeChars(encodeChars(""));
        values[4] = decodeChars(encodeChars(""));
        values[5] = decodeChars(encodeChars(""));
        values[6] = decodeChars(encodeChars(""));
        values[7] = decodeChars(encodeChars(""));
        values[8] = decodeChars(encodeChars(""));
        values[9] = decodeChars(encodeChars(""));
        values[10] = decodeChars(encodeChars(""));
        values[11] = decodeChars(encodeChars(""));
        values[12] = decodeChars(encodeChars(""));
        values[13] = decodeChars(encodeChars(""));
        values[14] = decodeChars(encodeChars(""));
        values[15] = decodeChars(encodeChars(""));
        values[16] = decodeChars(encodeChars(""));
        values[17] = decodeChars(encodeChars(""));
        values[18] = decodeChars(encodeChars(""));
        values[19] = decodeChars(encodeChars(""));
        values[20] = decodeChars(encodeChars(""));
        values[21] = decodeChars(encodeChars(""));
        values[22] = decodeChars(encodeChars(""));
        values[23] = decodeChars(encodeChars(""));
        values[24] = decodeChars(encodeChars(""));
        values[25] = decodeChars(encodeChars(""));
        values[26] = decodeChars(encodeChars(""));
        values[27] = decodeChars(encodeChars(""));
        values[28] = decodeChars(encodeChars(""));
        values[29] = decodeChars(encodeChars(""));
        values[30] = decodeChars(encodeChars(""));
        values[31] = decodeChars(encodeChars(""));
        values[32] = decodeChars(encodeChars(""));
        values[33] = decodeChars(encodeChars(""));
        values[34] = decodeChars(encodeChars(""));
        values[35] = decodeChars(encodeChars(""));
        values[36] = decodeChars(encodeChars(""));
        strings = values;
        log = Logger.getLogger(decodeChars(encodeChars("")));
        // Must follow the assignment of strings, since it reads from it; lists the same fifteen
        // keys applySystemProperties writes, so start() can save and restore all of them.
        propertyNames = new String[]{
                strings[22],
                strings[23],
                strings[33],
                strings[25],
                strings[24],
                strings[26],
                strings[30],
                strings[21],
                strings[32],
                strings[29],
                strings[27],
                strings[36],
                strings[31],
                strings[28],
                strings[35]
        };
    }
}
