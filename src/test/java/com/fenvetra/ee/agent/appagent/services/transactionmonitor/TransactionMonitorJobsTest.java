package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.ShutdownInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PauseClockInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEventCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PojoEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transaction monitor's jobs, each driven as the engine calls its interceptor (begin, then end with the begin's
 * state), with the service started by the kernel against the stand-in controller.
 */
class TransactionMonitorJobsTest {

    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void startMonitor() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        monitor = agent.startServices("transactionmonitor");
        configureOrderMatchPoint();
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    /** The application class the POJO match point names. */
    public static class Orders {
    }

    private static final String ORDERS = Orders.class.getName();

    /**
     * The controller's custom POJO match point for the application's order calls, as the agent's configuration parser
     * hands it to the POJO entry handler (the file's element names are hidden: README).
     */
    private static void configureOrderMatchPoint() throws Exception {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setEnabled(true);
        rule.setMatchClassType(POJOMatchType.MATCHES_CLASS);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, ORDERS));
        // an EQUALS method match is read as a signature under hidden separators (README): matched by prefix here
        rule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.STARTSWITH, "place")});
        TransactionMatchPointConfig config = new TransactionMatchPointConfig(true,
                new MatchPointDiscoveryConfig(false, null, new ExcludeRule[0]),
                Collections.singleton(new CustomMatchPointDefinition("Place order", rule)));
        ((AbstractTransactionService) TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.POJO))
                .onConfigChanged(config);
    }

    /**
     * A POJO entry's begin starts the business transaction its custom match point names; an entry reached again
     * inside it joins it; the outer end ends it, and an exception leaving the entry method is its error.
     */
    @Test
    void entryPointBeginsJoinsAndEndsItsTransaction() {
        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        Orders orders = new Orders();
        Object[] params = {"42"};
        monitor.takeCompleted();

        Object outer = entry.onMethodBeginTracked(orders, ORDERS, "place", params, 11);
        TransactionContext5 running = monitor.getCurrentTransaction();
        assertNotNull(running, "begun");
        assertEquals("Place order", running.getBusinessTransaction().getName());
        Object inner = entry.onMethodBeginTracked(orders, ORDERS, "placeLine", params, 12);
        assertSame(running, monitor.getCurrentTransaction());
        IllegalStateException failure = new IllegalStateException("order 42 refused");
        entry.onMethodEndTracked(inner, orders, ORDERS, "placeLine", params, failure, null, 12);
        assertSame(running, monitor.getCurrentTransaction(), "the inner end leaves it running");
        entry.onMethodEndTracked(outer, orders, ORDERS, "place", params, failure, null, 11);

        assertNull(monitor.getCurrentTransaction(), "ended");
        assertEquals(Collections.singletonList(running), monitor.takeCompleted());
        assertTrue(running.getErrors().stream().anyMatch(e -> e.getDescription().contains("order 42 refused")),
                String.valueOf(running.getErrors()));
    }

    /**
     * A transaction is judged as its entry ends: by its time against its business transaction's thresholds (a
     * quick one is normal), or stalled when the stall check flagged it while it ran.
     */
    @Test
    void endedTransactionsUserExperienceIsJudged() {
        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        Object[] params = {"5"};
        Object quick = entry.onMethodBeginTracked(new Orders(), ORDERS, "place", params, 41);
        TransactionContext5 first = monitor.getCurrentTransaction();
        entry.onMethodEndTracked(quick, new Orders(), ORDERS, "place", params, null, null, 41);
        assertEquals(RequestUserExperience.NORMAL, first.getUserExperience());

        Object stalled = entry.onMethodBeginTracked(new Orders(), ORDERS, "place", params, 42);
        TransactionContext5 second = monitor.getCurrentTransaction();
        second.setStallMessage("no answer for 45 s");
        entry.onMethodEndTracked(stalled, new Orders(), ORDERS, "place", params, null, null, 42);
        assertEquals(RequestUserExperience.STALL, second.getUserExperience());
    }

    /**
     * The business transaction a POJO entry begins is registered with the controller by the registry's refresh
     * (its scheduled task) and takes the id the controller gives it, which keys it and its metrics.
     */
    @Test
    void entryTransactionIsRegisteredWithTheController() {
        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        Object[] params = {"9"};
        Object state = entry.onMethodBeginTracked(new Orders(), ORDERS, "place", params, 51);
        BusinessTransaction2 bt = monitor.getCurrentTransaction().getBusinessTransaction();
        entry.onMethodEndTracked(state, new Orders(), ORDERS, "place", params, null, null, 51);

        monitor.getTransactionRegistry().refresh();
        assertTrue(bt.getId() > 0, String.valueOf(bt));
        assertSame(bt, monitor.getTransactionRegistry().getTransactionsById().get(bt.getId()));
    }

    /**
     * The exit calls that the thread's caller trace entry holds count in the transaction that an entry begins and ends
     * under it.
     */
    @Test
    void exitCallsOfTheCallerTraceEntryCountInTheEndedTransaction() throws Exception {
        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        Object[] params = {"8"};
        TransactionDetails call = new TransactionDetails();
        call.exitPointType = TransactionExitPointType.JDBC;
        call.componentId = "71";
        call.exitPointName = "";
        call.timeTaken = true;
        monitor.createTransactionContext(null, null, TransactionEntryPointType.POJO, null)
                .setExitCalls(Collections.singletonList(new ExitCallEntry(call)));
        Object state = entry.onMethodBeginTracked(new Orders(), ORDERS, "place", params, 71);
        TransactionContext5 running = monitor.getCurrentTransaction();
        entry.onMethodEndTracked(state, new Orders(), ORDERS, "place", params, null, null, 71);
        monitor.getThreadContext().clearCallerTraceEntry();

        assertEquals(1, running.getBusinessTransaction().getExitCallReporter().getStringMetric("71",
                TransactionExitPointType.JDBC, running.getExitPoints(), "", true, false).getCallCounter().getCount());
    }

    /**
     * A registration that the controller refuses (it doesn't know the node the request names) is no answer: the
     * configuration the registry asked for is asked for again at the next refresh.
     */
    @Test
    void refusedRegistrationIsAskedForAgain() throws Exception {
        IConfigurationChannel channel = monitor.getConfigurationChannel();
        Field nodeId = channel.getClass().getDeclaredField("nodeIdString");
        nodeId.setAccessible(true);
        Object registered = nodeId.get(channel);
        monitor.getTransactionRegistry().markFetched(987654321L);
        nodeId.set(channel, "987654");
        try {
            monitor.getTransactionRegistry().refresh();
        } finally {
            nodeId.set(channel, registered);
        }
        monitor.getTransactionRegistry().refresh();

        List<ControllerStandIn.Message> sent = agent.controller.received("NodeResponseBuilder");
        assertTrue(sent.stream().anyMatch(request -> registered.equals(request.attributes.get("nodeId"))
                && request.toString().contains("987654321")), String.valueOf(sent));
    }

    /**
     * A Spring Integration receive that begins on a thread still holding a transaction that another thread finished
     * (so the entry's end leaves it there) clears the thread, whatever the log level.
     */
    @Test
    void receiveClearsAStaleTransaction() throws Exception {
        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        entry.onMethodBeginTracked(new Orders(), ORDERS, "place", new Object[]{"3"}, 61);
        TransactionContext5 stale = monitor.getCurrentTransaction();
        Thread other = new Thread(() -> monitor.getTransactionTracker().finishTransaction(stale));
        other.start();
        other.join();
        assertSame(stale, monitor.getCurrentTransaction());

        new SpringIntegrationReceiveInterceptor().onMethodBeginTracked(null, "Channel", "receive", new Object[0], 62);

        assertNull(monitor.getCurrentTransaction(), "the thread is cleared");
    }

    /** The clock interceptor times the span of its method within the running transaction (a nested span is left). */
    @Test
    void pausedClockTimesItsSpanWithinTheTransaction() throws Exception {
        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        Object[] params = {"7"};
        Object state = entry.onMethodBeginTracked(new Orders(), ORDERS, "place", params, 21);
        try {
            ThreadTimingRecord timing = monitor.getTimingRecord(monitor.getThreadContext());
            assertNotNull(timing, "the running transaction is timed");
            assertEquals(0L, timing.getElapsedTime());
            PauseClockInterceptor clock = new PauseClockInterceptor();
            Object token = clock.onMethodBeginTracked(null, ORDERS, "await", params, 22);
            assertNotNull(token);
            assertNull(clock.onMethodBeginTracked(null, ORDERS, "await", params, 22), "a nested span leaves the open one");
            Thread.sleep(30);
            clock.onMethodEndTracked(token, null, ORDERS, "await", params, null, null, 22);
            long timed = timing.getElapsedTime();
            assertTrue(timed >= 30, "timed " + timed);
            Thread.sleep(20);
            assertEquals(timed, timing.getElapsedTime(), "the clock stops at the end of the span");
        } finally {
            entry.onMethodEndTracked(state, new Orders(), ORDERS, "place", params, null, null, 21);
        }
    }

    /**
     * The statistics drain takes one batch of records from the queue and aggregates each (its exit-call maps are
     * recycled, so left empty); a record beyond the batch stays queued for the next drain.
     */
    @Test
    void statisticsDrainAggregatesEachRecordItTakes() {
        TransactionStatsReporter.drainQueueOf(TransactionStatsReporter.instance); // the earlier transactions' records
        int batch = TransactionStatsReporter.batchSize;
        TransactionStatsReporter.batchSize = 1;
        try {
            Map<String, Map<String, Object>> first = new ActiveRequestMap<>();
            Map<String, Map<String, Object>> second = new ActiveRequestMap<>();
            for (Map<String, Map<String, Object>> calls : Arrays.asList(first, second)) {
                calls.put("db", new ActiveRequestMap<>());
                TransactionStatsReporter.submit(new Object[]{TransactionStatsReporter.mapKey, null, calls, null, null, null});
            }
            TransactionStatsReporter.drainQueueOf(TransactionStatsReporter.instance);
            TransactionStatsReporter.drainQueueOf(TransactionStatsReporter.instance);
            assertTrue(first.isEmpty() && second.isEmpty(), first + " " + second);
        } finally {
            TransactionStatsReporter.batchSize = batch;
        }
    }

    /**
     * A switch of the demarcation mode, to the configured mode as all services have started or by the mode property
     * at run time, hands the new demarcator out through the API's hooks.
     */
    @Test
    void modeSwitchHandsOutTheNewDemarcator() {
        TransactionMonitorService3 service = TransactionMonitorService3.getInstance();
        boolean primary = TransactionMonitorService3.primaryModeEnabled;
        TransactionMonitorService3.primaryModeEnabled = !primary;
        service.switchDemarcator();
        assertSame(TransactionMonitorService3.demarcator, TransactionMonitorService3.getDemarcator());
        service.setAgentEnabled(primary);
        assertEquals(primary, TransactionMonitorService3.primaryModeEnabled);
        assertSame(TransactionMonitorService3.demarcator, TransactionMonitorService3.getDemarcator());
    }

    /** An app server's shutdown method, as the engine calls its interceptor, sets the kernel's shutdown flag. */
    @Test
    void shutdownMethodSetsTheKernelsShutdownFlag() {
        AgentKernel services = TransactionMonitorService3.getInstance().getShutdownMonitor();
        assertFalse(services.isShuttingDown());
        new ShutdownInterceptor().onMethodBeginTracked(null, "server.Main", "stop", new Object[0], 0);
        assertTrue(services.isShuttingDown());
        services.setShuttingDown(false);
    }

    /**
     * The full kernel flavour's EJB, Struts and Spring bean handlers in their slots (FullAppKernel's lines), initialised
     * and started by the monitor's steps: each starts its rules on the engine, its entry interceptors reach its
     * discoverer, and a bean class is bound through the Spring bean handler's registry.
     */
    @Test
    void fullFlavourEntryHandlersStartAndJoinTheirInterceptors() {
        TransactionMonitorService3 service = TransactionMonitorService3.getInstance();
        AbstractTransactionService[] handlers = {new EjbTransactionService(monitor), new StrutsTransactionService(monitor),
                new SpringBeanContext(monitor)};
        TransactionEntryPointType[] slots = {TransactionEntryPointType.EJB, TransactionEntryPointType.STRUTS_ACTION,
                TransactionEntryPointType.SPRING_BEAN};
        Class<?>[] discoverers = {EjbTransactionDiscoverer.class, StrutsActionEntryPoint.class, SpringBeanTransactionDiscovery.class};
        try {
            for (int i = 0; i < handlers.length; i++) {
                TransactionMonitorService3.entryPointHandlers[slots[i].ordinal()] = handlers[i];
                handlers[i].init(service.configuration, agent.kernel.getConfigManager());
                handlers[i].start(service.bciEngine, monitor.getSnapshotManager());
                assertTrue(discoverers[i].isInstance(handlers[i].getInterceptorHandler()), slots[i].name());
            }
            // a bean class the Spring bean interceptor reports is bound through the handler's registry
            ((SpringBeanContext) handlers[2]).getBindingRegistry().addTransactionName(ORDERS);
        } finally {
            for (TransactionEntryPointType slot : slots) {
                TransactionMonitorService3.entryPointHandlers[slot.ordinal()] = null;
            }
        }
    }

    /** A flagged error event counts as a flagged event beside the plain events of the collector. */
    @Test
    void flaggedErrorEventIsReportedBesidePlainEvents() {
        TransactionEventCollector events = new TransactionEventCollector(null, monitor, null);
        events.addEvent(new HttpErrorDetector("Client errors", 400, 499, false).getErrorRecord());
        HttpErrorRecord flagged = new HttpErrorDetector("Server errors", 500, 599, false).getErrorRecord();
        flagged.setFlagged(true);
        events.addErrorEvent(flagged, "e-1");
        assertTrue(events.hasFlaggedEvent());
    }

    /** The POJO consumer interceptor's end, on a thread continuing the exit call a consumer's begin made, ends cleanly. */
    @Test
    void consumerEndOnAContinuedExitCall() {
        monitor.createExitCallContext("order-7", false);
        try {
            new TransactionMonitorInterceptor().onMethodEndTracked(null, new Orders(), ORDERS, "take", new Object[0], null, null, 0);
        } finally {
            monitor.getThreadContext().setExitCall(null);
        }
    }
}
