/*
 * Holds agent-wide static state: one scheduler for all services, started by initialize, and the
 * dispatch and router executors, started by initExecutors; shutdown stops all three together.
 * Every lifecycle method is synchronized on the class, so starting and stopping don't interleave,
 * while the volatile fields let the getters read without the lock. initialize also makes a plain
 * instance without a resolver, whereas ConfigurationFactory makes instances that carry one. After
 * shutdown every field is null, so a later initialize starts afresh.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.BaseThresholdMonitor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.GcTracker;
import com.fenvetra.ee.agent.resolver.ResolverHandle;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.JavaSpecificScheduler;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

/**
 * The agent's run-time settings: the scheduler every service schedules its tasks on, the executors that the proxy's
 * message loops run on, and, for an instance made by {@link ConfigurationFactory}, the resolution of the controller
 * and of the node's identity.
 */
public class AgentConfiguration {

    private static final int DEFAULT_THREAD_COUNT = 4;

    private static volatile AgentConfiguration instance;
    private static volatile JavaSpecificScheduler scheduler;
    private static volatile JavaSpecificScheduler dispatchExecutor;
    private static volatile JavaSpecificScheduler routerExecutor;
    private static volatile AgentLogger logger;
    private static volatile GcTracker gcTracker;

    private final ResolverHandle resolverHandle;
    private final boolean waitForController;

    AgentConfiguration(ResolverHandle resolverHandle, boolean waitForController) {
        this.resolverHandle = resolverHandle;
        this.waitForController = waitForController;
    }

    public static void initialize(AgentLogger log) {
        initialize(DEFAULT_THREAD_COUNT, log);
    }

    /** Starts the agent's scheduler with that many threads; later calls keep the running one. */
    public static synchronized void initialize(int threadCount, AgentLogger log) {
        // The logger is replaced on every call, even when the scheduler is kept; shutdown later
        // logs through it.
        logger = log;
        // A second call keeps the running scheduler and instance and ignores its own thread count.
        if (scheduler == null) {
            scheduler = new JavaSpecificScheduler("agent-scheduler", threadCount);
            // This instance has no resolver handle and never waits for the controller.
            instance = new AgentConfiguration(null, false);
            log.info("agent scheduler started with " + threadCount + " threads");
        }
    }

    /** Starts the executors for the proxy's message dispatch and routing loops, each loop holding one thread. */
    public static synchronized void initExecutors(int dispatchThreads, int routerThreads, AgentLogger log) {
        // Both executors are made together, so checking one tells whether both run; thread counts
        // given in later calls are ignored.
        if (dispatchExecutor == null) {
            dispatchExecutor = new JavaSpecificScheduler("agent-dispatch", dispatchThreads);
            routerExecutor = new JavaSpecificScheduler("agent-router", routerThreads);
            log.info("agent executors started: " + dispatchThreads + " dispatch, " + routerThreads + " router threads");
        }
    }

    public static synchronized void shutdown() {
        // Null entries are skipped, so shutdown works before either start call and when called
        // twice in a row.
        for (JavaSpecificScheduler s : new JavaSpecificScheduler[]{scheduler, dispatchExecutor, routerExecutor}) {
            if (s != null) {
                s.shutdown();
            }
        }
        // Nulled so that a later initialize or initExecutors starts new schedulers instead of
        // keeping the stopped ones.
        scheduler = null;
        dispatchExecutor = null;
        routerExecutor = null;
        instance = null;
        if (logger != null) {
            logger.info("agent scheduler and executors stopped");
        }
    }

    /**
     * Sets up the queue of the snapshot callbacks: bounded to that capacity, checked by the monitor every timeout
     * (ms), which takes the action of the bounds policy when it fills.
     */
    public static synchronized void configureCallbackQueue(int capacity, int timeoutMillis, BoundsPolicy policy,
                                                           BaseThresholdMonitor monitor, AgentLogger log) {
        configureQueue("callback", capacity, timeoutMillis, policy, monitor, log);
    }

    /** Sets up the queue of the data collectors' work, as {@link #configureCallbackQueue} does the callbacks'. */
    public static synchronized void configureDataCollectorQueue(int capacity, int timeoutMillis, BoundsPolicy policy,
                                                                BaseThresholdMonitor monitor, AgentLogger log) {
        configureQueue("data-collector", capacity, timeoutMillis, policy, monitor, log);
    }

    private static void configureQueue(String name, int capacity, int timeoutMillis, BoundsPolicy policy,
                                                         BaseThresholdMonitor monitor, AgentLogger log) {
        // The capacity is raised to at least 1, so 0 builds a queue of 1, while the log line still
        // shows the capacity as given.
        BoundedQueue<Runnable> queue = new BoundedQueue<Runnable>(Math.max(1, capacity), "agent", name);
        // Only the call-action policy is watched, and only when a monitor is given; any other
        // policy just builds the queue.
        if (policy == BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED && monitor != null) {
            monitor.watch(queue, Math.max(1, timeoutMillis));
        }
        log.info(name + " queue: capacity " + capacity + ", " + policy);
    }

    /** Drops the cancelled tasks from the scheduler. */
    public void refresh() {
        // Read into a local, so a concurrent shutdown that nulls the field can't take it away
        // between the check and the call.
        JavaSpecificScheduler s = scheduler;
        if (s != null) {
            s.purge();
        }
    }

    /** The JMX service's tracker of the garbage collectors, kept agent-wide (jmxservice.JmxService). */
    public static void setGcTracker(GcTracker tracker) {
        gcTracker = tracker;
    }

    public static AgentConfiguration getInstance() {
        return instance;
    }

    /**
     * Null before initialize and after shutdown.
     */
    public static EnvironmentInfo getScheduler() {
        return scheduler;
    }

    /**
     * Null until initExecutors, and again after shutdown.
     */
    public static EnvironmentInfo getDispatchExecutor() {
        return dispatchExecutor;
    }

    public static EnvironmentInfo getRouterExecutor() {
        return routerExecutor;
    }

    public ResolverHandle getResolverHandle() {
        return resolverHandle;
    }

    /** Whether starting must wait for the resolution (the node's name is still being discovered). */
    public boolean shouldWaitForController() {
        return waitForController;
    }
}
