package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphReporter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallMonitorLimiter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ChildTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A business transaction that makes an exit call is snapshotted, and its snapshot reaches the controller stand-in,
 * with the snapshot service and the transaction monitor started by the kernel.
 */
class SnapshotUploadTest {

    private static KernelFixture agent;

    @BeforeAll
    static void startServices() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // development mode: the on-demand policy snapshots every request
        TransactionMonitorService3.getTransactionMonitor().setDevelopmentMode(true);
        agent.startServices("snapshot", "transactionmonitor");
    }

    @AfterAll
    static void stop() {
        TransactionMonitorService3.getTransactionMonitor().setDevelopmentMode(false);
        agent.stop();
    }

    private static SnapshotManager snapshots() {
        return (SnapshotManager) agent.kernel.getLifeCycleManager().getServiceContext().getService(SnapshotManager.class);
    }

    /**
     * Runs a transaction of a registered business transaction on a thread of its own, as the monitor does: the
     * snapshot starts at its entry, the body runs, the snapshot ends with it.
     */
    private static ChildTransaction runTransaction(final String name, final long btId, final Consumer<ChildTransaction> body)
            throws InterruptedException {
        final AtomicReference<ChildTransaction> running = new AtomicReference<ChildTransaction>();
        Thread request = new Thread(() -> {
            AgentBusinessTransaction bt = new AgentBusinessTransaction(2L, TransactionEntryPointType.POJO, name, null,
                    new MetricAggregator(null, "test", 2L), null);
            bt.setId(btId);
            ChildTransaction transaction = new ChildTransaction(bt);
            running.set(transaction);
            ((SnapshotService) snapshots()).collectCallStack(transaction, CallStackCollector.DEFAULT);
            body.accept(transaction);
            snapshots().endSnapshot(transaction);
        }, "request-" + name);
        request.start();
        request.join(20000L);
        return running.get();
    }

    /** The application's work: long enough for the sampler to see this method on the request's stack. */
    static void chargeCard(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    @Test
    void aTransactionWithAnExitCallIsSnapshottedAndItsSnapshotReachesTheController() throws Exception {
        ChildTransaction transaction = runTransaction("Checkout", 77L, t -> {
            assertNotNull(t.getSnapshot(), "the on-demand policy snapshots it (development mode)");
            SnapshotExitCall call = new SnapshotExitCall();
            call.setExitPointName("inventory");
            call.setDetailString("GET /inventory");
            call.setTimeTakenInMillis(12);
            snapshots().onExitCallEnd(t, call, TransactionExitPointType.HTTP, null);
            chargeCard(400L);
        });

        String segment = null;
        long deadline = System.currentTimeMillis() + 30000L;
        while (segment == null && System.currentTimeMillis() < deadline) {
            for (ControllerStandIn.Message m : agent.controller.received("PutRequestImpl")) {
                for (ControllerStandIn.Message.Entry e : m.entries("requestSegment")) {
                    if (e.toString().contains("GET /inventory")) {
                        segment = e.toString();
                    }
                }
            }
            Thread.sleep(200L);
        }
        assertNotNull(segment, "snapshots received: " + agent.controller.received("PutRequestImpl"));
        assertTrue(segment.contains(transaction.getGuid()), segment);
        assertTrue(segment.contains("localStartTime=" + transaction.getStartTime()), segment);
    }

    /**
     * The sampler samples the request's own thread while it runs: the call graph is rooted at the thread's outermost
     * frame, covers the time the request took and holds the frames the request ran below it (its body, in this class).
     */
    @Test
    void theSamplerTurnsTheRequestThreadsStackIntoTheSnapshotsCallGraph() throws Exception {
        ChildTransaction transaction = runTransaction("Pay", 78L, t -> chargeCard(600L));

        Snapshot snapshot = transaction.getSnapshot();
        long deadline = System.currentTimeMillis() + 20000L;
        while (snapshot.getCallGraph() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100L);
        }
        CallGraph graph = snapshot.getCallGraph();
        assertNotNull(graph, "call graph built");
        CallElement root = graph.getRoot();
        assertEquals(Thread.class.getName() + ".run", root.getClassName() + "." + root.getMethodName());
        assertTrue(root.getTimeSpentInMilliSec() >= 500, String.valueOf(root.getTimeSpentInMilliSec()));
        boolean found = false;
        for (Deque<CallElement> open = new ArrayDeque<CallElement>(List.of(root)); !found && !open.isEmpty(); ) {
            CallElement element = open.pop();
            found = SnapshotUploadTest.class.getName().equals(element.getClassName());
            open.addAll(Arrays.asList(element.getChildren()));
        }
        assertTrue(found, "a frame of the request's body in the call graph");
    }

    /**
     * A sampler whose permit another thread holds gives up after its five-second wait instead of waiting for ever;
     * a sample added to it gives the permit back.
     */
    @Test
    void aSamplerWaitingForItsPermitGivesUpAfterItsWait() throws Exception {
        AgentBusinessTransaction bt = new AgentBusinessTransaction(2L, TransactionEntryPointType.POJO, "Refund", null,
                new MetricAggregator(null, "test", 2L), null);
        CallStackConfig config = new CallStackConfig("refund", 0);
        CallGraphReporter reporter = new CallGraphReporter(new ChildTransaction(bt), CallStackCollector.DEFAULT,
                new CallStackSnapshot(System.currentTimeMillis(), new Throwable().getStackTrace()), null, 10,
                Snapshot.CpuTimeCapture.NONE, null, config);
        CallStackSampler sampler = new CallStackSampler(null, null, config, new CallMonitorLimiter(50), reporter, 10,
                true, Snapshot.CpuTimeCapture.NONE, false, false, 0L);
        sampler.permit.acquire();
        Thread flushing = new Thread(sampler::flush, "flushing");
        flushing.setDaemon(true);
        flushing.start();
        flushing.join(15000L);
        sampler.permit.release();
        assertFalse(flushing.isAlive(), "flush still waiting for the permit");

        sampler.addSnapshot(new CallStackSnapshot(System.currentTimeMillis(), new Throwable().getStackTrace()));
        assertTrue(sampler.permit.tryAcquire(0L, TimeUnit.SECONDS), "addSnapshot kept the permit");
    }

    /** A snapshot of a transaction of business transaction btId that holds one recorded exit call. */
    private static Snapshot snapshotWithExitCall(long btId, SnapshotExitCall call) {
        AgentBusinessTransaction bt = new AgentBusinessTransaction(2L, TransactionEntryPointType.POJO, "Order", null,
                new MetricAggregator(null, "test", 2L), null);
        bt.setId(btId);
        ChildTransaction transaction = new ChildTransaction(bt);
        Snapshot snapshot = new Snapshot(transaction, null, null, null, null, null, null);
        transaction.setSnapshot(snapshot);
        snapshot.addExitCall(call);
        return snapshot;
    }

    /** Clearing the store of finished snapshots (as the hotspot service does when it stops collecting) empties it. */
    @Test
    void clearingTheSnapshotStoreDropsTheSnapshotsWaitingInIt() {
        BoundedSnapshotCache store = new BoundedSnapshotCache();
        assertTrue(store.add(snapshotWithExitCall(79L, new SnapshotExitCall())));
        store.clear();
        assertTrue(store.drain(10).isEmpty());
    }

    /** An exit call that starts while the snapshot is under its exit-call limit is begun: it is in progress. */
    @Test
    void anExitCallStartedUnderTheLimitIsOpenInTheSnapshot() {
        SnapshotExitCall call = new SnapshotExitCall();
        Snapshot snapshot = snapshotWithExitCall(80L, call);
        new SnapshotService().onExitCallStart(snapshot.getContext(), TransactionExitPointType.HTTP, null);
        assertSame(call, snapshot.getPendingExitCall());
    }
}
