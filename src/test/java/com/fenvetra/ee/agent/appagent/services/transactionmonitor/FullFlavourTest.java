/*
 * Checks that FullAppKernel's registerTransactionPoints fills the caller's entry slot array, exit
 * slot array and named exit-point map, and that each filled handler then runs init and start on
 * the running TransactionMonitorService3. A second test configures the Amazon exit-point
 * configurator with one messaging rule. It then reports an SNS publish call through
 * NullBackendInfoProvider and checks that the call's record is bound to that rule. Both tests
 * share one KernelFixture, started once with the snapshot and transaction monitor services and
 * stopped after all tests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.FullAppKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AmazonExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.NullBackendInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.ReflectiveSingleNameConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.SnsExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The full kernel flavour. The loader picks a flavour by hidden class names and falls back to the POJO one, so the
 * test calls FullAppKernel as the monitor calls its flavour: it fills the entry and exit slots, and each handler then
 * starts on the kernel-started engine as the monitor starts it (init, then start).
 */
class FullFlavourTest {

    /**
     * Shared by every test in the class: created in startMonitor and stopped in stop, so no test
     * may stop or replace it.
     */
    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void startMonitor() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-3");
        // The snapshot service is started with the monitor so the first test can fetch
        // SnapshotManager from the service context. The returned monitor is the one handed to
        // registerTransactionPoints.
        monitor = agent.startServices("snapshot", "transactionmonitor");
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    @Test
    void fillsItsSlotsAndEachHandlerStartsOnTheEngine() {
        // The arrays are sized from TransactionMonitorService3's own handler tables, so the
        // ordinal indexing below uses the same layout the service uses.
        EntryPointHandler[] entries = new EntryPointHandler[TransactionMonitorService3.entryPointHandlers.length];
        ExitPointDiscoverer[] exits = new ExitPointDiscoverer[TransactionMonitorService3.exitPointHandlers.length];
        // Receives the discoverers the flavour registers by name; the test only checks that at
        // least one arrives.
        ActiveRequestMap<String, ExitPointDiscoverer> named = new ActiveRequestMap<String, ExitPointDiscoverer>();
        // Fills all three containers in place, indexing the arrays by entry and exit type ordinal,
        // which is how the assertions read them back.
        new FullAppKernel().registerTransactionPoints(entries, exits, named, monitor);

        // Only four slots are checked by type; any other slot may be filled or left null, and the
        // loops below skip nulls.
        assertTrue(entries[TransactionEntryPointType.EJB.ordinal()] instanceof EjbTransactionService);
        assertTrue(entries[TransactionEntryPointType.STRUTS_ACTION.ordinal()] instanceof StrutsTransactionService);
        assertTrue(entries[TransactionEntryPointType.SPRING_BEAN.ordinal()] instanceof SpringBeanContext);
        assertTrue(exits[TransactionExitPointType.THRIFT.ordinal()] instanceof InstrumentationRule);
        assertTrue(!named.isEmpty(), "the custom exit points");

        TransactionMonitorService3 service = TransactionMonitorService3.getInstance();
        // The snapshot manager passed to every start call comes from the service context, which
        // holds one because startMonitor started the snapshot service.
        SnapshotManager snapshots = (SnapshotManager) TransactionMonitorService3.getServiceContext().getService(SnapshotManager.class);
        // the binary-remoting handler can't start here: its Thrift writer parses a hidden (empty) byte constant (README)
        entries[TransactionEntryPointType.BINARY_REMOTING.ordinal()] = null;
        // nor the HTTP exit handler: its JRuby configurator's match type is a hidden (empty) name (README)
        exits[TransactionExitPointType.HTTP.ordinal()] = null;
        // Init comes before start, with the running service's configuration and the kernel's
        // config manager, following the monitor's own order; null slots, including the two cleared
        // above, are skipped.
        for (EntryPointHandler entry : entries) {
            if (entry != null) {
                entry.init(service.configuration, agent.kernel.getConfigManager());
                entry.start(service.bciEngine, snapshots);
            }
        }
        // Exit discoverers follow the same init-then-start order; the test passes as long as none
        // of these calls throws.
        for (ExitPointDiscoverer exit : exits) {
            if (exit != null) {
                exit.init(service.configuration, agent.kernel.getConfigManager());
                exit.start(service.bciEngine, snapshots);
            }
        }
    }

    /**
     * The flavour's Amazon exit-point configurator hands the controller's rules to the backend provider of SNS publish
     * calls: a publish call's record is then bound to the rule. (Its key then stops at the hidden messaging property
     * names, README.)
     */
    @Test
    void amazonConfiguratorsRulesBindSnsPublishCalls() {
        // A single rule of the messaging type makes up the whole exit-point configuration for this
        // check.
        BackendDiscoveryRule rule = new BackendDiscoveryRule(ControllerConstants.MESSAGING_TYPE);
        // The configurator instance is discarded right away and the provider is later reached
        // through its singleton getInstance, so the rules must land in state shared beyond this
        // instance.
        new AmazonExitPointConfigurator().configure(new TransactionMonitorConfig(Collections.singletonList(rule)), true);
        // The same array serves as the record's parameters and the reported call's arguments, so
        // both see the same first argument.
        Object[] params = {"order-events"};
        TransactionRecord publish = new ReflectiveSingleNameConfig(params, new SnsExitInterceptor());
        // Only the class name, method name, arguments and record are supplied; the other arguments
        // are null, and the result is read back from the record.
        NullBackendInfoProvider.getInstance().reportExit(null, "SnsClient", "publish", params, null, null, null, publish);
        // assertSame requires the record to hold the very rule object given to configure, not an
        // equal copy.
        assertSame(rule, publish.getBinding());
    }
}
