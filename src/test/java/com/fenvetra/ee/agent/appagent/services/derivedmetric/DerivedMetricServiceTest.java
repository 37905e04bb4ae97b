package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.MetricsService;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigChangeEventImpl;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import stubs.controller.ControllerStandIn;

class DerivedMetricServiceTest {

    /** The agent's metrics by name, as the aggregator keeps them. */
    static class Metrics implements MetricCollector {
        /**
         * Keyed by metric name only, so two specs with the same name but different rollup types
         * share one entry.
         */
        final Map<String, AggregatedMetric> byName = new HashMap<>();

        public AggregatedMetric getMetric(MetricSpec spec) {
            // Creates an aggregator the first time a name is asked for and returns that same one
            // afterwards. The fully qualified name is needed because the imported MetricAggregator
            // is a different type.
            return byName.computeIfAbsent(spec.getName(), n -> new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator(spec));
        }

        public void registerMetric(String name, AggregatedMetric metric) {
            byName.put(name, metric);
        }

        public void unregisterMetric(String name) {
            byName.remove(name);
        }

        public AggregatedMetric lookup(MetricSpec spec) {
            // Unlike getMetric this never creates an entry, so it yields null for a name nobody
            // reported.
            return byName.get(spec.getName());
        }
    }

    private static Element element(String xml) throws Exception {
        // Parses the string as UTF-8 and returns its root element, so every element handed to the
        // service is the root of its own small document.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * The service started as the kernel starts its services; the definition element's name is hidden, so the test
     * hands the service's own definition to the registry it took from the kernel, as its configuration would. The
     * derived value is that of its inputs in the interval handed to the upload.
     */
    @Test
    void derivedMetricOfItsInputsReachesTheMetricUpload() throws Exception {
        ControllerStandIn controller = new ControllerStandIn(0);
        controller.start();
        System.setProperty("fenvetra.controller.port", String.valueOf(controller.getPort()));
        // Initializes the JVM-wide agent singleton in a fresh temporary directory with the
        // application, tier and node names; JavaAgent.getInstance() then returns that agent.
        new JavaAgent().initialize(Files.createTempDirectory("agent-derived").toString(), null,
                new DefaultAgentBootstrap("appName=shop,tierName=web,nodeName=node-derived"), AgentType.APP_AGENT);
        IAgentKernel kernel = JavaAgent.getInstance().getKernel();
        try {
            // The registry entry names the service and its class so the lifecycle manager can
            // create it under the key "derived", the same key used to start and fetch it below.
            Element config = element("<derived/>");
            ((ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo()).addEnabledService("derived",
                    DerivedMetricService.class.getName(), new HashSet<String>(), new HashSet<String>(), null, null,
                    null, new ConfigChangeEventImpl(config));
            LifeCycleManager lifeCycle = (LifeCycleManager) kernel.getLifeCycleManager();
            // Services are started first and only then told that all have started; the service is
            // fetched after both steps.
            lifeCycle.startServices(Collections.singletonList("derived"));
            lifeCycle.notifyAllServicesStarted();
            DerivedMetricService service = (DerivedMetricService) lifeCycle.getServices().get("derived");
            MetricCollector registry = lifeCycle.getMetricGenerationService().getMetricCollector();

            // Derived|Total is In|A plus In|B times the constant 2. With A reported as 7 and B as
            // 4, the expected total is 7 + 4 × 2 = 15.
            DerivedMetricDefinition total = service.createMetricDefinition(element("<metric name='Derived|Total'>"
                    + "<sum><metric name='In|A'/><product><metric name='In|B'/><constant value='2'/></product></sum></metric>"));
            // Registered under its own name, the derived aggregator sits in the collector beside
            // its inputs, which is where the interval is read from.
            registry.registerMetric(total.getMetricName(), new DerivedMetricAggregator(service, total));
            // Inputs are reported with the same OBSERVATION spec that the final lookup uses, so
            // the snapshot keys match.
            report(registry, "In|A", 7);
            report(registry, "In|B", 4);
            // the interval handed to the uploader when it closes (once a minute)
            MetricAggregator intervals = ((MetricsService) lifeCycle.getConfigService()).getAggregator();
            long end = System.currentTimeMillis() + 90000;
            // Polls every 250 ms for up to 90 s until a snapshot contains In|A. An earlier
            // snapshot may exist that does not yet hold the reports.
            while (intervals.getSnapshot() == null || !intervals.getSnapshot().getValues().containsKey(spec("In|A"))) {
                assertTrue(System.currentTimeMillis() < end, "no interval closed");
                Thread.sleep(250);
            }
            // 7 + 4 × 2 = 15, looked up with the same spec shape as the inputs.
            assertEquals(15L, intervals.getSnapshot().getValues().get(spec("Derived|Total")).getValue());
        } finally {
            kernel.getLifeCycleManager().shutdown();
            kernel.getConfigManager().shutdown();
            controller.stop();
        }
    }

    private static MetricSpec spec(String name) {
        return new MetricSpec(name, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT,
                MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
    }

    private static void report(MetricCollector metrics, String name, long value) throws Exception {
        metrics.getMetric(spec(name)).addValue(value);
    }

    @Test
    void quotientByZeroIsZeroAndUnknownOperationsAreRefused() throws Exception {
        // Only A is reported; Z never is, so the quotient's divisor has no value and the test
        // expects 0.0 rather than a failure.
        Metrics metrics = new Metrics();
        metrics.getMetric(new MetricSpec("A", MetricAggregatorType.SUM, MetricTimeRollupType.SUM,
                MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER)).addValue(9);
        Element quotient = element("<metric name='Q'><quotient><metric name='A'/><metric name='Z'/></quotient></metric>");
        // getFirstChild() is the operation element, and its child nodes are the operands passed to
        // the definition.
        assertEquals(0.0, new DerivedMetricDefinition("quotient",
                quotient.getFirstChild().getChildNodes(), metrics, quotient).computeValue());
        Element unknown = element("<metric name='U'><power><metric name='A'/></power></metric>");
        // An unrecognized operation name is refused in the constructor, before any value is
        // computed.
        assertThrows(IllegalArgumentException.class, () -> new DerivedMetricDefinition("power",
                unknown.getFirstChild().getChildNodes(), metrics, unknown));
    }
}
