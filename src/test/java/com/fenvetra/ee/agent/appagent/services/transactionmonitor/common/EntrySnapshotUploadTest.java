package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PojoEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An entry transaction that gets a snapshot ends through its entry interceptor (AbstractEntryPointInterceptor's end),
 * and its snapshot reaches the controller stand-in.
 */
class EntrySnapshotUploadTest {

    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    /** The application class the POJO match point names. */
    public static class Payments {
    }

    private static final String PAYMENTS = Payments.class.getName();

    @BeforeAll
    static void startServices() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // the snapshot service first: the monitor takes its snapshot manager when it is set up
        agent.startServices("snapshot");
        monitor = agent.startServices("transactionmonitor");
        // the controller allows diagnostics (a config poll answered without a diagnostic level turns them off), and
        // earlier tests' snapshots are not counted (the counters' reset task does this each minute)
        monitor.setNoDiagnostics(false);
        RequestCounter.resetAll();
        POJOMatchRule rule = new POJOMatchRule();
        rule.setEnabled(true);
        rule.setMatchClassType(POJOMatchType.MATCHES_CLASS);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, PAYMENTS));
        rule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.STARTSWITH, "refund")});
        ((AbstractTransactionService) TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.POJO))
                .onConfigChanged(new TransactionMatchPointConfig(true, new MatchPointDiscoveryConfig(false, null,
                        new ExcludeRule[0]), Collections.singleton(new CustomMatchPointDefinition("Refund", rule))));
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    /**
     * A POJO entry's business transaction is registered (the registry's refresh); a later one the slow check flags
     * while it runs is snapshotted as its entry ends, and the snapshot is uploaded with the transaction's guid.
     */
    @Test
    void snapshotOfAnEndedEntryTransactionReachesTheController() throws Exception {
        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        Payments payments = new Payments();
        Object[] params = {"r-7"};
        Object first = entry.onMethodBeginTracked(payments, PAYMENTS, "refund", params, 60);
        entry.onMethodEndTracked(first, payments, PAYMENTS, "refund", params, null, null, 60);
        monitor.getTransactionRegistry().refresh();

        Object state = entry.onMethodBeginTracked(payments, PAYMENTS, "refund", params, 61);
        TransactionContext5 running = monitor.getCurrentTransaction();
        assertTrue(running.getBusinessTransaction().getId() > 0, String.valueOf(running.getBusinessTransaction()));
        running.setSlow(true);
        entry.onMethodEndTracked(state, payments, PAYMENTS, "refund", params, null, null, 61);

        String segment = null;
        long deadline = System.currentTimeMillis() + 20000L;
        while (segment == null && System.currentTimeMillis() < deadline) {
            for (ControllerStandIn.Message m : agent.controller.received("PutRequestImpl")) {
                for (ControllerStandIn.Message.Entry e : m.entries("requestSegment")) {
                    if (e.toString().contains(running.getGuid())) {
                        segment = e.toString();
                    }
                }
            }
            Thread.sleep(200L);
        }
        assertNotNull(segment, running.getSnapshot() + ", finished " + (running.hasSnapshot() && running.getSnapshot()
                .isFinished()) + ", restricted " + monitor.isRestricted() + ", error counter "
                + RequestCounter.getError().describeState(running.getBusinessTransaction().getStartTime()) + "; received: "
                + agent.controller.received("PutRequestImpl"));
    }

    /** Each custom activity exit call of a snapshotted transaction that records none of its own stays in its snapshot. */
    @Test
    void everyCustomActivityExitCallStaysInTheSnapshot() {
        TransactionContext5 running = monitor.startTransaction(monitor.getTransactionRegistry().getOrCreateById(91L));
        try {
            running.setSnapshot(new Snapshot(running, null, null, null, null, null, null));
            running.setSnapshotted(true);
            ExitCallConfig config = new ExitCallConfig();
            config.setExitPointName("refund-queue");
            CustomActivityUtil.recordExitCall(config, "r-1", Logger.getLogger(EntrySnapshotUploadTest.class));
            CustomActivityUtil.recordExitCall(config, "r-2", Logger.getLogger(EntrySnapshotUploadTest.class));
        } finally {
            monitor.clearCurrentTransaction();
        }
        assertEquals(2, running.getSnapshot().getExitCallData().getExitCalls().length);
    }

    /** A transaction's snapshot info carries the contexts built for it (business transaction and host), kept on it. */
    @Test
    void transactionInfoCarriesItsContexts() {
        TransactionContext5 running = monitor.startTransaction(monitor.getTransactionRegistry().getOrCreateById(92L));
        try {
            RequestMonitor info = SnapshotPolicyHelper.createTransactionInfo(running, running.getBusinessTransaction());
            assertEquals(2, info.getModuleContexts().size());
            assertSame(info.getModuleContexts(), running.getContexts());
        } finally {
            monitor.clearCurrentTransaction();
        }
    }
}
