/*
 * Boots one kernel for the whole class and checks it from several sides. It registers with the
 * controller and then polls it for configuration. Metrics and events reach the controller, and the
 * log names the engine and instrumentation services. The life-cycle manager starts services after
 * their hard dependencies and refuses those whose dependencies are absent or never start. The
 * kernel is created once before all tests and stopped once after them, so services a test adds to
 * the registry stay registered for later tests. The tests use distinct service names. Two tests
 * build a dynamic service manager and an XML config watcher directly, needing only the fixture's
 * install directory.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceInfoImpl;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.PropertyStore;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfigWatcher;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the agent's kernel as the premain does (JavaAgent.initialize) against the stand-in controller.
 */
class KernelStartTest {

    /**
     * Shared by every test: created in startKernel and stopped only in stopKernel, so one test's
     * changes to it are visible to the next.
     */
    private static KernelFixture agent;

    @BeforeAll
    static void startKernel() throws Exception {
        // The string gives the application, tier and node names as comma-separated key=value
        // pairs.
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
    }

    @AfterAll
    static void stopKernel() {
        // Runs once after all tests, whatever their outcome.
        agent.stop();
    }

    @Test
    void registersPollsReportsAndLogs() throws Exception {
        // Registration and later configuration polls arrive under the same message name; the test
        // tells them apart only by whether the request carries a nodeId attribute.
        List<ControllerStandIn.Message> configRequests = agent.controller.received("ConfigChangeEvent");
        assertTrue(configRequests.stream().anyMatch(m -> !m.attributes.containsKey("nodeId")), "registration");
        assertTrue(configRequests.stream().anyMatch(m -> m.attributes.containsKey("nodeId")), "configuration poll");
        assertTrue(agent.kernel.getConfigManager().getIConfigChannel().isRegistered());

        // Reported through the static delegate that the kernel set up, not through the fixture, so
        // this also checks the delegate was wired during start.
        IMetricAndEventReporter reporter = AgentDelegate.getMetricAndEventReporter();
        reporter.reportSumMetric("kernel test", 1);
        reporter.publishInfoEvent("kernel test", Collections.singletonMap("k", "v"));
        // Delivery to the controller is not immediate, so the test polls for up to 90 seconds for
        // each kind of message instead of asserting at once.
        awaitTrue(() -> !agent.controller.received("MetricRequest").isEmpty(), 90000);
        awaitTrue(() -> !agent.controller.received("EventsRequest").isEmpty(), 90000);

        // The assertion messages are the whole log, so a failure prints what was actually written.
        String log = new String(Files.readAllBytes(agent.installDir.resolve("logs").resolve("agent.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains(AgentImplementationLoader.ENGINE_SERVICE_NAME), log);
        assertTrue(log.contains(AgentImplementationLoader.INSTRUMENTATION_SERVICE_NAME), log);
    }

    @Test
    void startsServicesAfterTheirDependencies() throws Exception {
        // Cast to the concrete registry so that services can be added after the kernel has already
        // started.
        ServiceConfigRegistry registry = (ServiceConfigRegistry) agent.kernel.getConfigManager().getServiceBootstapInfo();
        // front names back as a dependency in the third argument and is added first, so the start
        // order cannot come from insertion order.
        registry.addEnabledService("front", Front.class.getName(), new HashSet<String>(Arrays.asList("back")),
                new HashSet<String>(), null, null, null, null);
        registry.addEnabledService("back", Back.class.getName(), new HashSet<String>(), new HashSet<String>(),
                null, null, null, null);
        LifeCycleManager lifeCycleManager = (LifeCycleManager) agent.kernel.getLifeCycleManager();
        // Both are asked for with front first, yet back must start first. Each Recording.start
        // appends its lowercased simple class name, which is how Back and Front become back and
        // front.
        lifeCycleManager.startServices(Arrays.asList("front", "back"));
        assertEquals(Arrays.asList("back", "front"), Recording.started);
    }

    @Test
    void refusesServiceWhoseHardDependencyIsMissing() {
        ServiceConfigRegistry registry = (ServiceConfigRegistry) agent.kernel.getConfigManager().getServiceBootstapInfo();
        // absent is never registered, so orphan's hard dependency cannot be met.
        registry.addEnabledService("orphan", Front.class.getName(), new HashSet<String>(Arrays.asList("absent")),
                new HashSet<String>(), null, null, null, null);
        LifeCycleManager lifeCycleManager = (LifeCycleManager) agent.kernel.getLifeCycleManager();
        // The refusal must name both the service and its missing dependency, and orphan must not
        // be left among the managed services.
        StartException refused = assertThrows(StartException.class,
                () -> lifeCycleManager.startServices(Arrays.asList("orphan")));
        assertTrue(refused.getMessage().contains("orphan") && refused.getMessage().contains("absent"), refused.getMessage());
        assertTrue(!lifeCycleManager.getServices().containsKey("orphan"));
    }

    @Test
    void refusesServicesWaitingOnOnesThatDoNotStart() {
        ServiceConfigRegistry registry = (ServiceConfigRegistry) agent.kernel.getConfigManager().getServiceBootstapInfo();
        // idle is registered but not in the list passed to startServices, so waiting depends on a
        // service that is never started.
        registry.addEnabledService("waiting", Front.class.getName(), new HashSet<String>(Arrays.asList("idle")),
                new HashSet<String>(), null, null, null, null);
        registry.addEnabledService("idle", Back.class.getName(), new HashSet<String>(), new HashSet<String>(),
                null, null, null, null);
        LifeCycleManager lifeCycleManager = (LifeCycleManager) agent.kernel.getLifeCycleManager();
        // The preemptive timeout fails the test after 10 seconds if startServices waits for idle
        // instead of throwing.
        StartException refused = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(StartException.class,
                () -> lifeCycleManager.startServices(Arrays.asList("waiting"))));
        assertTrue(refused.getMessage().contains("waiting"), refused.getMessage());
    }

    @Test
    void namesTheServicesDirectoryWhenTheRuntimeDirectoryIsTheInstallDirectory() throws Exception {
        // Disabled and configured with an empty property map, so the expected directory is the
        // default name under the fixture's install directory, built with File so the separator
        // matches the platform.
        DynamicServiceManager manager = new DynamicServiceManager();
        manager.setEnabled(false);
        manager.configure(new ServiceInfoImpl("dynamic", DynamicServiceManager.class.getName(), null, null,
                new HashMap<String, String>(), null, null, null, null));
        assertEquals(new File(agent.installDir.toString(), DynamicServiceManager.EXTERNAL_SERVICE_DIRECTORY_DEFAULT).toString(),
                manager.getExternalServiceDirectory());
    }

    @Test
    void keepsEveryPropertyOfAServiceThatHadNoneResolved() {
        // The watcher points at a file that is never created, so the only properties it holds are
        // the ones the test applies.
        XmlConfigWatcher watcher = new XmlConfigWatcher(agent.installDir.resolve("absent.xml").toString(), new PropertyStore());
        List<String> heard = new ArrayList<String>();
        // One listener for property a and one for b on service svc; each appends name=value to
        // heard when called.
        watcher.addListener("svc", "a", (service, name, value) -> heard.add(name + "=" + value));
        watcher.addListener("svc", "b", (service, name, value) -> heard.add(name + "=" + value));
        Map<String, String> sent = new HashMap<String, String>();
        sent.put("a", "1");
        sent.put("b", "2");
        // Each apply gets its own copy, so the watcher cannot change sent before it is compared.
        watcher.applyProperties(new HashMap<String, String>(sent));
        assertEquals(sent, watcher.getProperties("svc"));
        // Applying the same values again must not call the listeners a second time: heard keeps
        // just a=1 and b=2, two entries.
        watcher.applyProperties(new HashMap<String, String>(sent));
        assertEquals(2, heard.size(), heard.toString());
    }

    /**
     * The condition is checked before the deadline, so one that is already true returns at once.
     * Otherwise it is rechecked every 200 ms until the deadline passes, and then the test fails
     * with the message timed out.
     */
    private static void awaitTrue(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }

    /** Test services: they record the order they start in. */
    public static class Recording implements AgentService {
        /**
         * Static and synchronized, so every instance appends to one list whatever thread starts
         * it; nothing clears it between tests.
         */
        static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

        public String getName() {
            // The simple class name, so Front reports Front and start records front.
            return getClass().getSimpleName();
        }

        public void setServiceContext(ServiceContext context) {
        }

        public void configure(ConfigData config) {
        }

        public void start() {
            started.add(getName().toLowerCase());
        }

        public void allServicesStarted() {
        }

        public void stop() {
        }

        public void hotDisable() {
        }

        public void hotEnable() {
        }
    }

    public static class Front extends Recording {
    }

    public static class Back extends Recording {
    }
}
