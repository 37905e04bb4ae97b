package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JMS jobs on an in-VM ActiveMQ 5.18 broker: the JMS exit service runs in the transaction monitor started by the
 * kernel, the controller's JMS backend discovery rule reaches it as its configuration reply applies it, and each JMS
 * call is made between the begin and end calls of its interceptor, as the engine's woven code makes them.
 */
class JmsJobsTest {

    private static ControllerStandIn controller;
    private static IAgentKernel kernel;
    private static TransactionMonitor monitor;
    private static Connection connection;
    private static Session session;
    private static Queue queue;

    @BeforeAll
    static void start() throws Exception {
        controller = new ControllerStandIn(0);
        controller.start();
        System.setProperty("fenvetra.controller.port", String.valueOf(controller.getPort()));
        new JavaAgent().initialize(Files.createTempDirectory("agent-install").toString(), null,
                new DefaultAgentBootstrap("appName=shop,tierName=web,nodeName=node-1"), AgentType.APP_AGENT);
        kernel = JavaAgent.getInstance().getKernel();
        // the JMS exit service in its slot, as the full kernel flavour registers it (its class name is hidden)
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JMS.ordinal()] = new JmsTransactionMonitorService();
        ServiceConfigRegistry registry = (ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo();
        registry.addEnabledService("snapshot", SnapshotService.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        registry.addEnabledService("transactionmonitor", TransactionMonitorService3.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        ((LifeCycleManager) kernel.getLifeCycleManager()).startServices(Arrays.asList("snapshot", "transactionmonitor"));
        ((LifeCycleManager) kernel.getLifeCycleManager()).notifyAllServicesStarted();
        monitor = TransactionMonitorService3.getTransactionMonitor();
        monitor.enable(); // one hub per JVM: an earlier test's kernel disabled it when it stopped

        BackendDiscoveryConfig jms = new BackendDiscoveryConfig();
        jms.setName("JMS");
        jms.setExitPointType("JMS");
        jms.setDiscoveryEnabled(true);
        jms.setIdentityOptions(new BackendIdentityOption[0]);
        jms.setDiscoveryConditions(new BackendDiscoveryCondition[0]);
        monitor.getBackendRegistry().applyDiscoveryConfigs(Collections.singleton(jms),
                TransactionMonitorService3.exitPointHandlers, TransactionMonitorService3.namedHandlers);

        connection = new ActiveMQConnectionFactory("vm://shop?broker.persistent=false&broker.useJmx=false").createConnection();
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = session.createQueue("orders");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JMS.ordinal()] = null;
        kernel.getLifeCycleManager().shutdown();
        kernel.getConfigManager().shutdown();
        controller.stop();
    }

    /**
     * M2: a message sent in a business transaction is an exit call of type JMS, reported for resolution under the
     * provider's name; a message sent outside a transaction is none. The destination is read from the producer under
     * hidden class and method names (README), so the call is named by its provider alone.
     */
    @Test
    void sendInATransactionIsAJmsExitCall() throws Exception {
        MessageProducer producer = session.createProducer(queue);
        send(producer, "tea");
        assertTrue(jmsCalls().isEmpty(), "no transaction, no exit call");

        AgentBusinessTransaction bt = new AgentBusinessTransaction(2L, TransactionEntryPointType.POJO, "Place order",
                null, new MetricAggregator(null, "test", 2L), null);
        bt.setId(7L);
        monitor.startTransaction(bt);
        try {
            send(producer, "milk");
        } finally {
            monitor.clearCurrentTransaction();
        }
        List<ExitCallInfo> calls = jmsCalls();
        assertEquals(1, calls.size(), String.valueOf(calls));
        assertEquals(JmsDestinationNames.resolve(producer.getClass().getName()), calls.get(0).getDisplayName());

        MessageConsumer consumer = session.createConsumer(queue);
        List<String> received = new ArrayList<String>();
        for (Message m = consumer.receive(1000); m != null; m = consumer.receive(200)) {
            received.add(((TextMessage) m).getText());
        }
        assertEquals(Arrays.asList("tea", "milk"), received, "the interceptor leaves the messages as sent");
    }

    private static void send(MessageProducer producer, String text) throws Exception {
        TextMessage message = session.createTextMessage(text);
        call(new JmsExitCallInterceptor(), producer, "send", new Object[]{message}, () -> {
            producer.send(message);
            return null;
        });
    }

    private static List<ExitCallInfo> jmsCalls() {
        List<ExitCallInfo> calls = new ArrayList<ExitCallInfo>();
        for (ExitCallInfo call : monitor.getExitCallRegistry().getPendingCalls()) {
            if (call.getExitPointType() == TransactionExitPointType.JMS) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** A JMS call between its interceptor's begin and end, as the woven code makes it; its exception is rethrown. */
    private static Object call(AbstractBciInterceptor interceptor, Object target, String method, Object[] params,
                               Callable<?> jmsCall) throws Exception {
        String className = target.getClass().getName();
        Object state = interceptor.onMethodBeginTracked(target, className, method, params, 0);
        Object result = null;
        Exception thrown = null;
        try {
            result = jmsCall.call();
        } catch (Exception e) {
            thrown = e;
        }
        interceptor.onMethodEndTracked(state, target, className, method, params, thrown, result, 0);
        if (thrown != null) {
            throw thrown;
        }
        return result;
    }
}
