/*
 * Holds the one agent of the process in static fields and wires its start. premain marks the run
 * as standalone and passes the install directory and arguments to initialize. initialize builds
 * AgentContext first, then the node identity from its settings, then the kernel, the log file and
 * the bridge, and finally starts the kernel. Other classes reach the running kernel through
 * getInstance().getKernel(). The flag queries read settings from AgentContext, so they work only
 * after AgentContext.init.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.AgentIdentity;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBridge;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelException;
import com.fenvetra.ee.controller.api.constants.AgentType;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;

/**
 * The agent in this JVM. Its premain, run by the JVM for {@code -javaagent:<agent jar>[=name=value,...]}, sets the
 * agent's context, its node identity and its kernel, and starts the kernel. The proxy starts one through
 * {@link #initialize} instead.
 *
 * The agent arguments it reads: {@code appName}, {@code tierName}, {@code nodeName} (the node's identity),
 * {@code runtimeDir}, and the boolean settings named after the query methods here and in {@link AgentContext}.
 */
public class JavaAgent {

    public static final String configDirName = "conf";

    private static final Logger logger = Logger.getLogger(JavaAgent.class.getName());

    /**
     * Set by the constructor, so the most recently constructed JavaAgent is the one returned; null
     * until one exists.
     */
    private static volatile JavaAgent instance;
    /**
     * True only after premain has run, even if that start then failed.
     */
    private static volatile boolean standalone;

    private volatile AgentKernelImpl kernel;
    private volatile String installDir;
    private volatile AgentIdentity agentIdentity;
    private volatile AgentBridge agentBridge;

    public JavaAgent() {
        instance = this;
    }

    /** A kernel that fails to start is logged, and the application runs on without the agent. */
    public static void premain(String agentArguments, Instrumentation instrumentation) {
        AgentEntryPoint.record(instrumentation, true);
        standalone = true;
        try {
            new JavaAgent().initialize(AgentEntryPoint.getAgentInstallDirectory(), instrumentation,
                    new DefaultAgentBootstrap(agentArguments), AgentType.APP_AGENT);
        } catch (KernelException e) {
            // Also printed to stderr because the log file is set up partway through initialize, so
            // an early failure may not reach agent.log.
            logger.error("agent not started, the application runs without it", e);
            System.err.println("agent not started, the application runs without it: " + e + " caused by " + e.getCause());
        } finally {
            // Runs whether the start succeeded or failed, so the entry point is always told that
            // premain ended.
            AgentEntryPoint.premainDone();
        }
    }

    public static JavaAgent getInstance() {
        return instance;
    }

    public void initialize(String installDir, Instrumentation instrumentation, DefaultAgentBootstrap bootstrap,
                           AgentType agentType) throws KernelException {
        this.installDir = installDir;
        String runtimeDir = bootstrap.getRuntimeDirectory(installDir);
        String configDir = bootstrap.getConfigDirectory(installDir);
        // AgentContext must exist before the identity below, which reads appName, tierName and the
        // node config from it.
        AgentContext context = AgentContext.init(installDir, runtimeDir, configDir, agentType,
                bootstrap.getAgentArguments());

        AgentIdentity identity = new AgentIdentity();
        identity.setPrimaryName(context.getSetting("appName"));
        identity.setSecondaryName(context.getSetting("tierName"));
        identity.setTertiaryName(context.getNodeConfig().getNodeName());
        identity.applyDefaults();
        agentIdentity = identity;

        AgentKernelImpl agentKernel = new AgentKernelImpl(installDir, runtimeDir,
                bootstrap.getNodeDirectoryName(context), bootstrap.getAgentArguments(), identity, configDir);
        agentKernel.setInstrumentation(instrumentation);
        // The logs directory and log file are set up after the kernel object exists but before
        // start, so the kernel's startup is logged to agent.log.
        String logsDir = bootstrap.getLogsDirectory(runtimeDir);
        configureLogging(logsDir);
        agentKernel.setLogsDir(logsDir);
        // Published before start so that getKernel, and BaseKernel's hooks, see the kernel while
        // it starts.
        kernel = agentKernel;
        agentBridge = new JavaAgentAdapter(this);
        agentKernel.start();
    }

    /**
     * The agent's log, {@code agent.log} in the logs directory, for the agent's loggers (their names are the
     * agent's packages, or empty), which then log there only.
     */
    private static void configureLogging(String logsDir) {
        try {
            FileAppender appender = new FileAppender(new PatternLayout("%d{ISO8601} [%t] %-5p %c - %m%n"),
                    new File(logsDir, "agent.log").getPath(), true);
            // The root logger and the two package loggers all share one appender. With additivity
            // off, messages under those packages are written once and not passed up to the root.
            for (String name : new String[]{"", "com.fenvetra", "com.appdynamics"}) {
                Logger agentLogger = Logger.getLogger(name);
                agentLogger.addAppender(appender);
                agentLogger.setAdditivity(false);
                agentLogger.setLevel(Level.INFO);
            }
        } catch (IOException e) {
            // A failure to open the log is reported only on stderr, and the start goes on.
            System.err.println("agent log not opened in " + logsDir + ": " + e);
        }
    }

    public IAgentKernel getKernel() {
        return kernel;
    }

    public String getInstallDir() {
        return installDir;
    }

    public Object getAgentIdentity() {
        return agentIdentity;
    }

    /**
     * Disables this node locally (the controller refused its identity and allows a local disable): the kernel's
     * services are put on hold.
     */
    public void disableNode(String nodeName) {
        logger.warn("disabling node " + nodeName + " locally");
        AgentKernelImpl agentKernel = kernel;
        // With no kernel, or one without a life cycle manager yet, there is nothing to disable and
        // only the warning is logged.
        if (agentKernel != null && agentKernel.getLifeCycleManager() != null) {
            agentKernel.getLifeCycleManager().disableServices();
        }
    }

    public boolean isJmxOnlyMode() {
        return flag("jmxOnlyMode");
    }

    public boolean isOnDemandConfig() {
        return flag("onDemandConfig");
    }

    public static boolean isCpuTimeScaled() {
        return flag("cpuTimeScaled");
    }

    public static boolean isNativeSupportEnabled() {
        return flag("nativeSupportEnabled");
    }

    public static boolean isStandalone() {
        return standalone;
    }

    private static boolean flag(String name) {
        // Only the value "true", in any letter case, gives true; a missing or any other value
        // gives false.
        return Boolean.parseBoolean(AgentContext.getInstance().getSetting(name));
    }
}
