package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.FullAppKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The full kernel flavour. The loader picks a flavour by hidden class names and falls back to the POJO one, so the
 * test calls FullAppKernel as the monitor calls its flavour: it fills the entry and exit slots, and each handler then
 * starts on the kernel-started engine as the monitor starts it (init, then start).
 */
class FullFlavourTest {

    private static ControllerStandIn controller;
    private static IAgentKernel kernel;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void startMonitor() throws Exception {
        controller = new ControllerStandIn(0);
        controller.start();
        System.setProperty("fenvetra.controller.port", String.valueOf(controller.getPort()));
        new JavaAgent().initialize(Files.createTempDirectory("agent-install").toString(), null,
                new DefaultAgentBootstrap("appName=shop,tierName=web,nodeName=node-3"), AgentType.APP_AGENT);
        kernel = JavaAgent.getInstance().getKernel();
        ServiceConfigRegistry registry = (ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo();
        registry.addEnabledService("snapshot", SnapshotService.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        registry.addEnabledService("transactionmonitor", TransactionMonitorService3.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        ((LifeCycleManager) kernel.getLifeCycleManager()).startServices(Arrays.asList("snapshot", "transactionmonitor"));
        ((LifeCycleManager) kernel.getLifeCycleManager()).notifyAllServicesStarted();
        monitor = TransactionMonitorService3.getTransactionMonitor();
        monitor.enable(); // one monitor per JVM: an earlier test's kernel disabled it when it stopped
    }

    @AfterAll
    static void stop() {
        kernel.getLifeCycleManager().shutdown();
        kernel.getConfigManager().shutdown();
        controller.stop();
    }

    @Test
    void fillsItsSlotsAndEachHandlerStartsOnTheEngine() {
        EntryPointHandler[] entries = new EntryPointHandler[TransactionMonitorService3.entryPointHandlers.length];
        ExitPointDiscoverer[] exits = new ExitPointDiscoverer[TransactionMonitorService3.exitPointHandlers.length];
        ActiveRequestMap<String, ExitPointDiscoverer> named = new ActiveRequestMap<String, ExitPointDiscoverer>();
        new FullAppKernel().registerTransactionPoints(entries, exits, named, monitor);

        assertTrue(entries[TransactionEntryPointType.EJB.ordinal()] instanceof EjbTransactionService);
        assertTrue(entries[TransactionEntryPointType.STRUTS_ACTION.ordinal()] instanceof StrutsTransactionService);
        assertTrue(entries[TransactionEntryPointType.SPRING_BEAN.ordinal()] instanceof SpringBeanContext);
        assertTrue(exits[TransactionExitPointType.THRIFT.ordinal()] instanceof InstrumentationRule);
        assertTrue(!named.isEmpty(), "the custom exit points");

        TransactionMonitorService3 service = TransactionMonitorService3.getInstance();
        SnapshotManager snapshots = (SnapshotManager) TransactionMonitorService3.getServiceContext().getService(SnapshotManager.class);
        // the binary-remoting handler can't start here: its Thrift writer parses a hidden (empty) byte constant (README)
        entries[TransactionEntryPointType.BINARY_REMOTING.ordinal()] = null;
        for (EntryPointHandler entry : entries) {
            if (entry != null) {
                entry.init(service.configuration, kernel.getConfigManager());
                entry.start(service.bciEngine, snapshots);
            }
        }
        for (ExitPointDiscoverer exit : exits) {
            if (exit != null) {
                exit.init(service.configuration, kernel.getConfigManager());
                exit.start(service.bciEngine, snapshots);
            }
        }
    }
}
