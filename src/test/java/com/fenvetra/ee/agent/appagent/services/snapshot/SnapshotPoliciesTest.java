/*
 * Checks each snapshot policy's decision on its own. The rules covered are the startup window,
 * every nth occurrence, on-demand and development mode, and time sampling. So are requests asked
 * for a capture, the cross-application switch, and diagnostic sessions from slow or failed volume.
 * Last is the queue monitor that turns snapshots off when full. Controller configuration objects
 * are filled field by field through reflection. NO_SCHEDULING stands in for scheduling so no
 * periodic reset changes counts between calls. Static settings such as the startup window and the
 * sample interval are changed inside try and restored in finally.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ChildTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.util.LoggerAdapter;
import com.fenvetra.ee.util.javaspecific.ResultTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each policy of the snapshot chain takes a snapshot when its own rule says so, and not otherwise. */
class SnapshotPoliciesTest {

    /** A scheduler that only keeps what is scheduled: the policies' periodic resets do not run. */
    static final EnvironmentInfo NO_SCHEDULING = new EnvironmentInfo() {
        // Each call returns a new task that reports not done and accepts cancel; the Runnable or
        // task passed in is dropped and never run.
        private ScheduledTask task() {
            return new ScheduledTask() {
                public boolean cancel(boolean mayInterruptIfRunning) { return true; }
                public boolean isDone() { return false; }
                public Object get(long timeoutMillis) { return null; }
                public void setEnabled(boolean enabled) { }
                public boolean waitFor(int timeoutMillis) { return true; }
            };
        }
        public ScheduledTask schedule(Runnable t, long delay, AgentTimeUnit unit) { return task(); }
        public ScheduledTask schedule(ResultTask<?> t, long delay, AgentTimeUnit unit) { return task(); }
        public ScheduledTask schedule(Runnable t, long initialDelay, long period, AgentTimeUnit unit) { return task(); }
        public ScheduledTask scheduleAtFixedRate(Runnable t, long initialDelay, long period, AgentTimeUnit unit) { return task(); }
        public boolean remove(Runnable t) { return true; }
        public void purge() { }
    };

    /**
     * Walks from the object's class up through its superclasses and sets the first field declared
     * with that name. If none is found, it throws NoSuchFieldException. setAccessible lets it
     * write non-public fields.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** The controller's snapshot configuration of business transactions: every nth request. */
    private static BTConfigurations everyNth(long btId, int nth) throws Exception {
        SnapshotCollectionPolicy policy = new SnapshotCollectionPolicy();
        set(policy, "occuranceSnapshotCollectionEnabled", true);
        set(policy, "nthOccurance", nth);
        return configurations(policy, btId);
    }

    /**
     * One BTConfiguration per id, all sharing the same policy object, keyed by id in the map set
     * into the configurations.
     */
    private static BTConfigurations configurations(SnapshotCollectionPolicy policy, long... btIds) throws Exception {
        Map<Long, BTConfiguration> byId = new HashMap<Long, BTConfiguration>();
        for (long btId : btIds) {
            BTConfiguration bt = new BTConfiguration();
            set(bt, "policy", policy);
            byId.put(btId, bt);
        }
        BTConfigurations configurations = new BTConfigurations();
        set(configurations, "configurations", byId);
        return configurations;
    }

    /**
     * A dynamic proxy that answers only isInitializedAndAgentEnabled with the given flag; any
     * other call throws, so a policy that asks the channel for more fails the test.
     */
    private static IConfigurationChannel channel(final boolean agentEnabled) {
        return (IConfigurationChannel) Proxy.newProxyInstance(IConfigurationChannel.class.getClassLoader(),
                new Class<?>[] {IConfigurationChannel.class}, (proxy, method, args) -> {
                    if (method.getName().equals("isInitializedAndAgentEnabled")) {
                        return agentEnabled;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void startupPolicyTakesSnapshotsOnlyWhileTheStartupWindowLasts() {
        // Saved so the change to -1 stays within this test.
        long window = SnapshotConfig.startupWindow;
        try {
            StartupSnapshotPolicy policy = new StartupSnapshotPolicy(true);
            // With collection on and the current window a request is taken; a policy built with
            // false takes none.
            assertTrue(policy.getDecision(null, 1L).isEnabled());
            assertFalse(new StartupSnapshotPolicy(false).getDecision(null, 1L).isEnabled());
            // A negative window makes the same enabled policy decline.
            SnapshotConfig.startupWindow = -1L;
            assertFalse(policy.getDecision(null, 1L).isEnabled());
        } finally {
            SnapshotConfig.startupWindow = window;
        }
    }

    @Test
    void occurrencePolicyTakesEveryNthRequestOfAConfiguredTransaction() throws Exception {
        // NO_SCHEDULING keeps the counter from being reset during the six calls.
        OccurrenceSamplingPolicy policy = new OccurrenceSamplingPolicy(NO_SCHEDULING);
        policy.updateConfigurations(everyNth(7L, 3));
        StringBuilder decisions = new StringBuilder();
        // With n = 3, calls one to six for id 7 give n, n, y, n, n, y: the third and the sixth are
        // taken.
        for (int i = 0; i < 6; i++) {
            decisions.append(policy.getDecision(null, 7L).isEnabled() ? 'y' : 'n');
        }
        assertEquals("nnynny", decisions.toString());
        // Id 8 has no configuration, so it is not taken.
        assertFalse(policy.getDecision(null, 8L).isEnabled(), "a transaction without the rule");
    }

    @Test
    void onDemandPolicyTakesEveryRequestWhileSwitchedOnOrInDevelopmentMode() {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // The string is the switch: true takes every request, and false takes none unless the
        // transaction monitor is in development mode.
        assertTrue(new OnDemandSnapshotPolicy("true").getDecision(null, 7L).isEnabled());
        assertFalse(new OnDemandSnapshotPolicy("false").getDecision(null, 7L).isEnabled());
        try {
            monitor.setDevelopmentMode(true);
            assertTrue(new OnDemandSnapshotPolicy("false").getDecision(null, 7L).isEnabled());
        } finally {
            // Development mode is a setting on the shared transaction monitor, turned off again in
            // finally.
            monitor.setDevelopmentMode(false);
        }
    }

    @Test
    void timeSamplingTakesARequestOnceTheIntervalHasPassed() {
        int interval = SnapshotConfig.sampleIntervalMillis;
        try {
            // With an interval of 0, the first call only starts the interval and is not taken; the
            // next call is, since the 0 ms have passed.
            SnapshotConfig.sampleIntervalMillis = 0;
            ExitCallListener policy = new ExitCallListener(channel(true), NO_SCHEDULING);
            assertFalse(policy.getDecision(null, 7L).isEnabled(), "the first request starts the interval");
            assertTrue(policy.getDecision(null, 7L).isEnabled());
            // Raising the interval to an hour puts the next call inside it.
            SnapshotConfig.sampleIntervalMillis = 3600000;
            assertFalse(policy.getDecision(null, 7L).isEnabled(), "within the interval");
            // With the agent reported disabled, a call is declined even after a first call has
            // started the interval and the interval is back to 0.
            ExitCallListener disabled = new ExitCallListener(channel(false), NO_SCHEDULING);
            disabled.getDecision(null, 7L);
            SnapshotConfig.sampleIntervalMillis = 0;
            assertFalse(disabled.getDecision(null, 7L).isEnabled(), "agent disabled");
        } finally {
            SnapshotConfig.sampleIntervalMillis = interval;
        }
    }

    @Test
    void defaultPolicyTakesTheRequestsAskedForASnapshot() {
        // A child of business transaction 1 is taken only when its capture was requested; a fresh
        // child without the request is not.
        AgentBusinessTransaction bt = new AgentBusinessTransaction(1L, null, null);
        ChildTransaction asked = new ChildTransaction(bt);
        asked.setCaptureRequested(true);
        assertTrue(new DefaultSnapshotListener().getDecision(asked, 1L).isEnabled());
        assertFalse(new DefaultSnapshotListener().getDecision(new ChildTransaction(bt), 1L).isEnabled());
    }

    @Test
    void crossApplicationPolicyFollowsTheUpstreamSwitch() {
        // AgentConfiguration is initialized with a java.util.logging logger before the monitor and
        // its cross-app manager are used.
        AgentConfiguration.initialize(new LoggerAdapter(java.util.logging.Logger.getLogger("test")));
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        CrossAppSnapshotPolicy policy = new CrossAppSnapshotPolicy();
        try {
            // The policy reads the incoming switch on each call: off and then on gives false and
            // then true from the same policy object.
            monitor.getCrossAppSnapshotManager().setIncomingEnabled(false);
            assertFalse(policy.getDecision(null, 7L).isEnabled());
            monitor.getCrossAppSnapshotManager().setIncomingEnabled(true);
            assertTrue(policy.getDecision(null, 7L).isEnabled());
        } finally {
            // Set back to off in finally so later tests see it off.
            monitor.getCrossAppSnapshotManager().setIncomingEnabled(false);
        }
    }

    /**
     * The diagnostic-session policy checks each registered business transaction's minute (its scheduled task): more
     * slow, or else more failed, requests than the configured percentage start a session, whose snapshots it then
     * takes; a transaction under both percentages gets none.
     */
    private static final int[] SLOW = {6, 0, 4};
    /**
     * Index i holds transaction i's counts out of ten requests: transaction 0 has 6 slow,
     * transaction 1 has 6 failed, and transaction 2 has 4 slow.
     */
    private static final int[] FAILED = {0, 6, 0};

    @Test
    void diagnosticSessionStartsWhenTooManyRequestsAreSlowOrFail() throws Exception {
        KernelFixture agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        try {
            // Starts the snapshot and transaction monitor services and returns the transaction
            // monitor.
            TransactionMonitor monitor = agent.startServices("snapshot", "transactionmonitor");
            // three business transactions the controller registered, each with ten requests in the minute
            AgentBusinessTransaction[] bts = new AgentBusinessTransaction[3];
            for (int i = 0; i < 3; i++) {
                bts[i] = monitor.getTransactionRegistry().getOrCreateNamed("Session" + i, null,
                        TransactionEntryPointType.POJO, BusinessTransactionType.POJO, null, TransactionMonitorService3.getComponentId());
            }
            monitor.getTransactionRegistry().refresh();
            long[] ids = new long[3];
            for (int i = 0; i < 3; i++) {
                ids[i] = bts[i].getId();
                MetricAggregator metrics = bts[i].getMetrics();
                // Fresh thresholds for each transaction. Each of the ten requests adds a 100 ms
                // response time, the first SLOW[i] also count as slow, and the first FAILED[i]
                // count as errors.
                metrics.setRequestThresholds(new BTRequestThresholds());
                for (int r = 0; r < 10; r++) {
                    metrics.getResponseTimeMetric().addValue(100L);
                    if (r < SLOW[i]) {
                        metrics.getSlowCounter().addValue(1L);
                    }
                    if (r < FAILED[i]) {
                        metrics.getErrorCounter().addValue(1L);
                    }
                }
            }
            // On a violation, five snapshots are taken over one minute, and a violation is slow or
            // error volume above 50 percent.
            SnapshotCollectionPolicy collection = new SnapshotCollectionPolicy();
            set(collection, "collectSnapshotOnSLAViolationEnabled", true);
            set(collection, "numberOfSnapshotsToCollectOnSLAViolation", 5);
            set(collection, "onSLAViolationSnapshotCollectionDurationInMinutes", 1);
            set(collection, "automaticSlowVolumePercentageThreshold", 50);
            set(collection, "automaticErrorVolumePercentageThreshold", 50);
            SnapshotManager3 policy = new SnapshotManager3(new CallStackConfig("shop", 10), null, NO_SCHEDULING);
            // The same collection policy applies to all three ids.
            policy.updateConfigurations(configurations(collection, ids));
            // Sessions start only in the periodic check, which NO_SCHEDULING never runs, so none
            // is active yet.
            assertFalse(policy.getDecision(null, ids[0]).isEnabled(), "no session before the check");

            // One check run by hand. Transaction 0 has 6 of 10 slow, 60 percent, and gets a slow
            // session. Transaction 1 has 6 of 10 failed and gets an error session. Transaction 2
            // has 4 of 10 slow, 40 percent, and none failed, so it stays under both.
            new SnapshotTask(policy).run();
            assertEquals(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, policy.getDecision(null, ids[0]).getPolicy());
            assertTrue(policy.getDecision(null, ids[0]).isEnabled());
            assertEquals(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, policy.getDecision(null, ids[1]).getPolicy());
            assertFalse(policy.getDecision(null, ids[2]).isEnabled(), "4 of 10 slow: under the percentage");
        } finally {
            agent.stop();
        }
    }

    /** A snapshot queue that fills to its capacity turns snapshots off; drained below half, it turns them on again. */
    @Test
    void aFullSnapshotQueueTurnsSnapshotsOffUntilItHasDrained() {
        final AtomicReference<Boolean> enabled = new AtomicReference<Boolean>();
        // A proxy that records the last value passed to setSnapshotsEnabled and throws on any
        // other method.
        SnapshotManager snapshots = (SnapshotManager) Proxy.newProxyInstance(SnapshotManager.class.getClassLoader(),
                new Class<?>[] {SnapshotManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setSnapshotsEnabled")) {
                        enabled.set((Boolean) args[0]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        QueueThresholdMonitor monitor = new QueueThresholdMonitor("callbacks", NO_SCHEDULING, null, null, snapshots);
        // Capacity 10, filled to exactly 10.
        BoundedQueue<Object> queue = new BoundedQueue<Object>(10, "snapshot", "callbacks");
        for (int i = 0; i < 10; i++) {
            queue.add(i);
        }
        monitor.check(queue);
        assertEquals(Boolean.FALSE, enabled.get(), "full queue");
        // Six polls leave 4 of 10, under half, so the next check turns snapshots on again.
        for (int i = 0; i < 6; i++) {
            queue.poll();
        }
        monitor.check(queue);
        assertEquals(Boolean.TRUE, enabled.get(), "drained queue");
    }
}
