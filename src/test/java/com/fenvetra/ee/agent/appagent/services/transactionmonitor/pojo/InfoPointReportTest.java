/*
 * Follows a controller-defined information point through to its metric. The test posts an
 * information-point configuration for this node to the fixture's controller, polls it with a
 * config change event and applies the reply as the transaction config's rules. It then loads
 * Orders in a fresh class loader through the engine's own transformer, which it captures by
 * swapping in an instrumentation manager, and calls the woven methods. For each place call, the
 * calls metric under the point's name must grow by the same amount, and cancel must add nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.FullBciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.InfoPointPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.PerformanceMetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.LoggerAdapter;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An information point the controller defines on a method: the poll's answer binds it in the engine, and each call of
 * the woven method counts in the point's calls metric of the kernel's metric collector.
 */
class InfoPointReportTest {

    /**
     * java.util.logging logger wrapped as the AgentLogger that the config change events take.
     */
    private static final AgentLogger LOG = new LoggerAdapter(java.util.logging.Logger.getLogger("test"));

    private static KernelFixture agent;

    /** The application class the information point is set on. */
    public static class Orders {
        public int place(int items) {
            // place(3) returns 6, which the test checks after weaving to show the method still
            // works.
            return items * 2;
        }

        public void cancel() {
        }
    }

    @BeforeAll
    static void startMonitor() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=jobs,nodeName=node-1");
        // Only the transaction monitor is started; the metric needs no snapshot service.
        agent.startServices("transactionmonitor");
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    @Test
    void callsOfTheDefinedMethodAreCountedInThePointsMetric() throws Exception {
        // Node id from the config channel; it keys both the posted configuration and the poll.
        String node = agent.kernel.getConfigManager().getIConfigChannel().getNodeIDString();
        // Posts one point, id 77 named orders placed, on Orders.place with class matching, inside
        // a configuration with timestamp 5; the metric is later looked up by that name.
        post("/standin/config/" + node, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
                + "<e n=\"infoPointGathererConfigs\"><a n=\"timestamp\">5</a><e n=\"infoPointGathererConfigs\">"
                + "<a n=\"id\">77</a><a n=\"name\">orders placed</a><e n=\"methodDefinition\">"
                + "<a n=\"className\">" + Orders.class.getName() + "</a><a n=\"methodName\">place</a>"
                + "<a n=\"matchType\">MATCHES_CLASS</a></e></e></e></request>");
        // A poll to the fixture controller's port; its reply is wrapped in a new event and applied
        // as a rule update, which binds the point in the engine.
        ConfigChangeEvent poll = new ConfigChangeEvent(LOG, "127.0.0.1", agent.controller.getPort(), "");
        poll.setNodeId(node);
        TransactionMonitorService3.getTransactionConfig().updateRules(new ConfigChangeEvent(poll.send(), LOG));

        // Woven only after the rules are applied, so the transformer already knows the point.
        // Reflection is used because the woven class comes from another loader and cannot be cast
        // to Orders.
        Object orders = weave(Orders.class).getDeclaredConstructor().newInstance();
        assertEquals(6, orders.getClass().getMethod("place", int.class).invoke(orders, 3));
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // Looks the metric up in the kernel's collector by the path of the CALLS_PER_MIN key for
        // the point's name.
        AggregatedMetric calls = monitor.getServiceContext().getAgentContext().getMetricCollector().lookup(
                new PerformanceMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, "orders placed").getMetric());
        // The count after one call serves as the unit, whatever number of values a single call
        // adds.
        long perCall = calls.getCount();
        assertTrue(perCall > 0);
        // cancel runs before the second place, so any value it added would break the doubling
        // checked below.
        orders.getClass().getMethod("cancel").invoke(orders);
        orders.getClass().getMethod("place", int.class).invoke(orders, 4);
        // the point's counters share one metric path here (their counter names are hidden), so a call adds the same
        // number of values each time; the method the point is not defined on adds none
        assertEquals(2 * perCall, calls.getCount());
    }

    /** The class as the engine's transformer weaves it when it loads, defined in a loader of its own. */
    private static Class<?> weave(Class<?> target) throws Exception {
        // A one-slot holder that the anonymous manager fills, because inner classes capture only
        // effectively final variables.
        final ClassFileTransformer[] weaver = new ClassFileTransformer[1];
        FullBciEngine engine = (FullBciEngine) TransactionMonitorService3.getTransactionMonitor().getBciEngine();
        // Provides no JVM Instrumentation and no retransform support, and its retransform methods
        // do nothing; its one effect is to capture the transformer the engine adds.
        engine.setInstrumentationManager(new InstrumentationManager() {
            public Instrumentation getInstrumentation() {
                return null;
            }

            public boolean isRetransformSupported() {
                return false;
            }

            // Keeps the last transformer the engine registers; loadClass reads weaver[0], so it
            // must be set before the target is loaded.
            public void addTransformer2(ClassFileTransformer transformer) {
                weaver[0] = transformer;
            }

            public void retransformWith(RetransformCallback callback, Class<?>... classes) {
            }

            public void retransformAll(ClassTransformEntry[] transforms) {
            }

            public void retransformAndNotify(RetransformCallback callback, Class[] classes) {
            }
        });
        // The slash-separated name serves both as the class-file resource path and as the
        // transformer's className argument.
        final String internalName = target.getName().replace('.', '/');
        final byte[] bytes;
        // Reads the compiled, unwoven bytes of the target from the test's class path.
        try (InputStream in = target.getClassLoader().getResourceAsStream(internalName + ".class")) {
            bytes = in.readAllBytes();
        }
        // Delegates every name except the target to the test's loader, so Orders exists twice:
        // unwoven in the parent and woven in this loader.
        ClassLoader loader = new ClassLoader(target.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(target.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Returns an already defined class, because defining the same name twice in one
                // loader throws LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c != null) {
                    return c;
                }
                try {
                    // Called with this loader and with no class being redefined and no protection
                    // domain; a null result means no change, so the original bytes are defined.
                    byte[] woven = weaver[0].transform(this, internalName, null, null, bytes);
                    byte[] code = woven != null ? woven : bytes;
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    // A failing transform surfaces as ClassNotFoundException, with the cause
                    // attached.
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        return loader.loadClass(target.getName());
    }

    private static void post(String path, String body) throws Exception {
        // setDoOutput turns the request into a POST whose body is the configuration text.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + agent.controller.getPort() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request; any status other than 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }
}
