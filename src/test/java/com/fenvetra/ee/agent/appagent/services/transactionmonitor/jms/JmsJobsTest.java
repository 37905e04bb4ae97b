/*
 * Drives the JMS exit service end to end on an in-VM ActiveMQ broker. Setup starts the kernel,
 * fills the JMS exit slot, starts the snapshot and transaction monitor services and lets the
 * controller discover JMS backends. The test then sends messages through the interceptor outside
 * and inside a business transaction and reads the kernel fixture's pending JMS calls. The static
 * fields carry the kernel, monitor and JMS session from setup through the test to teardown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenvetra.ee.agent.appagent.kernel.KernelFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JMS jobs on an in-VM ActiveMQ 5.18 broker: the JMS exit service runs in the transaction monitor started by the
 * kernel, the controller's JMS backend discovery rule reaches it as its configuration reply applies it, and each JMS
 * call is made between the begin and end calls of its interceptor, as the engine's woven code makes them.
 */
class JmsJobsTest {

    /**
     * Created once in start and closed or stopped in stop; the single test reads them in between.
     */
    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    private static Connection connection;
    private static Session session;
    private static Queue queue;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // the JMS exit service in its slot, as the full kernel flavour registers it (its class name is hidden)
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JMS.ordinal()] = new JmsTransactionMonitorService();
        // Started after the JMS slot is filled, so the monitor starts with the handler already in
        // place.
        monitor = agent.startServices("snapshot", "transactionmonitor");

        // Runs the controller's JMS discovery rule, so that sends in a transaction reach the
        // handler and are reported as pending exit calls.
        agent.discoverBackends("JMS", "JMS");

        // Non-persistent and without JMX, so no disk or management state outlives the test; the vm
        // URL creates the broker on first connect.
        connection = new ActiveMQConnectionFactory("vm://shop?broker.persistent=false&broker.useJmx=false").createConnection();
        connection.start();
        // Non-transacted and auto-acknowledged, so sent messages are visible to the consumer
        // without a commit.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = session.createQueue("orders");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        // The slot is static, so it is emptied to keep the JMS handler out of later test classes.
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JMS.ordinal()] = null;
        agent.stop();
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
        // The first send has no current transaction, so it must add no pending call.
        assertTrue(agent.pendingCalls(TransactionExitPointType.JMS).isEmpty(), "no transaction, no exit call");

        KernelFixture.beginTransaction(monitor, 2L, "Place order", 7L);
        try {
            send(producer, "milk");
        } finally {
            // Cleared in finally, so a failing send cannot leave a transaction current on this
            // thread.
            monitor.clearCurrentTransaction();
        }
        List<ExitCallInfo> calls = agent.pendingCalls(TransactionExitPointType.JMS);
        assertEquals(1, calls.size(), String.valueOf(calls));
        // The expected name is derived from the producer's runtime class rather than from the
        // queue name orders.
        assertEquals(JmsDestinationNames.resolve(producer.getClass().getName()), calls.get(0).getDisplayName());

        MessageConsumer consumer = session.createConsumer(queue);
        List<String> received = new ArrayList<String>();
        // Drains the queue: waits up to one second for the first message, then 200 ms for each
        // next one, and stops at the first null; both sends must arrive in order.
        for (Message m = consumer.receive(1000); m != null; m = consumer.receive(200)) {
            received.add(((TextMessage) m).getText());
        }
        assertEquals(Arrays.asList("tea", "milk"), received, "the interceptor leaves the messages as sent");
    }

    /**
     * Wraps the send as woven code would: call runs the interceptor's begin, the supplied send and
     * its end, on producer, with method name send and the message as its only argument.
     */
    private static void send(MessageProducer producer, String text) throws Exception {
        TextMessage message = session.createTextMessage(text);
        call(new JmsExitCallInterceptor(), producer, "send", new Object[]{message}, () -> {
            producer.send(message);
            return null;
        });
    }
}
