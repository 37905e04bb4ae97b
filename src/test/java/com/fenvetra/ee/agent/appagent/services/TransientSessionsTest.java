/*
 * Registers a test MBean, starts a KernelFixture with the snapshot and transaction monitor
 * services, and waits for the agent to register with the controller. Each test builds session
 * requests and fills their fields by reflection. It posts them as XML to the controller's
 * transient queue for this node, then polls the controller's received HeadRequestImpl messages
 * until an answer with the expected text appears. The JMX test sets and queries the Pool MBean,
 * the log test tails a temporary file, and the discovery test opens a POJO discovery session,
 * drives a setSize call through the entry interceptor, and then stops the session.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PojoEntryPointInterceptor;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParametersFileNameAndRegex;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.rest.controller.request.HeadRequestImpl;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import javax.management.ObjectName;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

/**
 * Sessions queued on the stand-in controller reach the agent's session handlers through the kernel's transient
 * operation router, and their answers come back to the stand-in.
 */
class TransientSessionsTest {

    /**
     * Standard MBean naming: the interface PoolMBean of class Pool exposes a read-write int
     * attribute named Size.
     */
    public interface PoolMBean {
        int getSize();

        void setSize(int size);
    }

    public static class Pool implements PoolMBean {
        /**
         * Volatile, so a value set on the agent's session thread is seen by the test's polling
         * loop.
         */
        volatile int size = 10;

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }

    /**
     * One instance for the whole class, registered once before the tests and unregistered after
     * them.
     */
    private static final Pool pool = new Pool();
    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void start() throws Exception {
        // Registered before the kernel starts, so the MBean already exists when any JMX session
        // arrives.
        ManagementFactory.getPlatformMBeanServer().registerMBean(pool, new ObjectName("test.sessions:type=Pool"));
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-sessions");
        monitor = agent.startServices("snapshot", "transactionmonitor");
        // Sessions are queued by node id, so registration has to finish before any test posts.
        awaitTrue(() -> agent.kernel.getConfigManager().getIConfigChannel().isRegistered(), 30000);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.stop();
        // Unregistering frees the ObjectName for any other class that registers it in the same
        // JVM.
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("test.sessions:type=Pool"));
    }

    @Test
    void queuedJmxSessionSetsAnAttributeAndAnswersAQueryWithItsValue() throws Exception {
        // The value is the text "42"; the wait on pool.size below shows it was applied to the int
        // attribute.
        MBeanSetAttribute set = with(with(with(new MBeanSetAttribute(), "objectName", "test.sessions:type=Pool"),
                "attributeName", "Size"), "value", "42");
        MBeanQuery query = with(with(new MBeanQuery(), "domain", "test.sessions"), "mbeanPattern", ":type=Pool");
        // One session id with op ids 1 and 2 queues the set before the query, so the query's
        // answer should show Size as 42.
        queue(session("jmx-1", "1", TransientOperationConstants.OPERATIONS.SET_ATTR, TransientOperationConstants.SESSION_TYPE.JMX, set),
                session("jmx-1", "2", TransientOperationConstants.OPERATIONS.QUERY, TransientOperationConstants.SESSION_TYPE.JMX, query));
        awaitTrue(() -> pool.size == 42, 60000);
        awaitTrue(() -> answers().contains("name=Size, type=int, value=42"), 60000);
    }

    @Test
    void queuedLogTailSessionIsAnsweredForItsFile() throws Exception {
        // The answer for this session is recognised by the file's full path appearing in it; ".*"
        // matches every line.
        Path log = Files.createTempFile(agent.installDir, "tailed", ".log");
        Files.write(log, "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        TailLogsOnNodeParametersFileNameAndRegex file = with(with(new TailLogsOnNodeParametersFileNameAndRegex(),
                "fullFileNameWithPath", log.toString()), "regex", ".*");
        TailLogsOnNodeParameters tail = with(new TailLogsOnNodeParameters(), "logFilesToTail",
                new TailLogsOnNodeParametersFileNameAndRegex[] {file});
        queue(session("logs-1", "1", TransientOperationConstants.OPERATIONS.LOGS_TAIL_LOG,
                TransientOperationConstants.SESSION_TYPE.LOGS, tail));
        awaitTrue(() -> answers().contains(log.toString()), 60000);
    }

    /**
     * A discovery session's configuration names the entries of its entry type while the session is open: a POJO entry
     * no configuration of the node names is reported in the session's next answer under the session's match point;
     * stopping the session (called here: nothing of the program stops a session, README) drops the configuration.
     */
    @Test
    void queuedDiscoverySessionNamesEntriesByItsConfigUntilStopped() throws Exception {
        // The rule matches the Pool class by exact name and any method starting with "set", so the
        // setSize call below counts as an entry; the match point's name gives the expected answer
        // text "POJO:Resize pool".
        POJOMatchRule rule = new POJOMatchRule();
        rule.setEnabled(true);
        rule.setMatchClassType(POJOMatchType.MATCHES_CLASS);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, Pool.class.getName()));
        rule.setMethodMatch(new StringMatch[] {new StringMatch(StringMatchType.STARTSWITH, "set")});
        CustomMatchPointDefinition resize = new CustomMatchPointDefinition("Resize pool", rule);
        resize.setLocalToAgent();
        TransactionMatchPointConfig pojo = new TransactionMatchPointConfig(true, new MatchPointDiscoveryConfig(),
                Collections.singleton(resize));
        TransientBTDiscoveryConfig config = with(new TransientBTDiscoveryConfig(), "configMap",
                Collections.singletonMap(TransactionEntryPointType.POJO, pojo));
        queue(session("bt-1", "1", TransientOperationConstants.OPERATIONS.QUERY,
                TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY, config));
        TransientConfigHolder holder = monitor.getTransientConfigHolder();
        // The session's config reaches the holder asynchronously, so the interceptor call waits
        // until it is installed.
        awaitTrue(() -> holder.getDiscoveryConfig() != null, 60000);

        PojoEntryPointInterceptor entry = new PojoEntryPointInterceptor();
        Object[] params = {7};
        // The begin and end hooks are called directly, as woven code would call them, with params
        // {7} and the same trailing number on both calls.
        Object state = entry.onMethodBeginTracked(pool, Pool.class.getName(), "setSize", params, 61);
        entry.onMethodEndTracked(state, pool, Pool.class.getName(), "setSize", params, null, null, 61);
        // A second QUERY under the same session id asks for the next answer.
        queue(session("bt-1", "2", TransientOperationConstants.OPERATIONS.QUERY,
                TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY, config));
        awaitTrue(() -> answers().contains("POJO:Resize pool"), 60000);

        LifeCycleManager.getSharedContext().getDiscoveryHandler().stopSession("bt-1");
        assertNull(holder.getDiscoveryConfig());
    }

    private static TransientEventData session(String id, String opId, TransientOperationConstants.OPERATIONS operation,
                                              TransientOperationConstants.SESSION_TYPE type,
                                              ITransientOperationParameters parameters) throws Exception {
        TransientEventData session = new TransientEventData();
        session.setSessionId(id);
        session.setOpId(opId);
        session.setSessionType(type);
        session.setOperation(operation.name());
        // nvpList takes an array, here holding the one parameter object.
        return with(session, "nvpList", new ITransientOperationParameters[] {parameters});
    }

    /** Sets a field as the stand-in's request form does (these data classes have no setters). */
    private static <T> T with(T target, String field, Object value) throws Exception {
        // Walks from the runtime class up through its superclasses, so a field declared in a
        // parent is found; the first class that declares the name wins, and a name found nowhere
        // throws NoSuchFieldException.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                // setAccessible lets private fields be set, and a value of the wrong type makes
                // Field.set throw IllegalArgumentException.
                f.set(target, value);
                return target;
            } catch (NoSuchFieldException notHere) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    private static void queue(TransientEventData... sessions) throws Exception {
        // The request object here only renders the XML body that is posted below.
        HeadRequestImpl queued = new HeadRequestImpl("127.0.0.1", agent.controller.getPort(), "",
                new ConfigLogListener(Logger.getLogger("test")));
        queued.setEvents(Arrays.asList(sessions));
        // The node id from registration selects the queue that the sessions are posted to.
        long node = agent.kernel.getConfigManager().getIConfigChannel().getNodeID();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + agent.controller.getPort()
                + "/standin/transient/" + node).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(queued.toXml().getBytes(StandardCharsets.UTF_8));
        }
        // Only a 200 reply counts as queued.
        assertTrue(c.getResponseCode() == 200);
    }

    /** The results the agent sent up, as the stand-in kept them. */
    private static String answers() {
        StringBuilder all = new StringBuilder();
        // Skips requests that carry no event entries and appends each kept message's string form
        // on its own line.
        for (ControllerStandIn.Message m : agent.controller.received("HeadRequestImpl")) {
            if (!m.entries("event").isEmpty()) {
                all.append(m).append('\n');
            }
        }
        return all.toString();
    }

    /**
     * Checks every 200 ms and fails with "timed out" once the deadline passes while the condition
     * is still false.
     */
    private static void awaitTrue(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }
}
