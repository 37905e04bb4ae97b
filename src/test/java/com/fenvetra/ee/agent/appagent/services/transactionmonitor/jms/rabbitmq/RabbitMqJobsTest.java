/*
 * Exercises the RabbitMQ exit interceptor against a proxy Channel that only records publish
 * arguments, so no broker runs. Setup turns on development mode, fills the RabbitMQ exit slot,
 * starts the snapshot and transaction monitor services and has the controller discover RabbitMQ
 * backends. Each publish opens a transaction, starts call-stack collection on it, runs begin, the
 * publish and end by hand, then ends the snapshot. The test resolves the backend reported by the
 * first publish so that the second publish appears in the snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The RabbitMQ publish job with the amqp-client types: the RabbitMQ exit service runs in the transaction monitor
 * started by the kernel, the controller's RabbitMQ discovery rule reaches it as its configuration reply applies it,
 * and {@code Channel.basicPublish} is called between the begin and end calls of the exit interceptor, as the engine's
 * woven code makes them. No broker is needed: the channel is the application's, here one that publishes nowhere.
 */
class RabbitMqJobsTest {

    /**
     * Id given to the controller when the backend is resolved; the snapshot's exit call must carry
     * it back, as a string, as its target component id.
     */
    private static final long BACKEND_ID = 77L;

    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    /**
     * Arguments of every basicPublish the proxy received, in order; static and never cleared, so
     * the count grows with each publish call.
     */
    private static final List<Object[]> published = new ArrayList<Object[]>();
    /**
     * basicPublish records its arguments, toString returns a fixed text and every other method
     * returns null; a method with a primitive result would throw on that null.
     */
    private static final Channel channel = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(),
            new Class<?>[]{Channel.class}, (proxy, method, args) -> {
                if (method.getName().equals("basicPublish")) {
                    published.add(args);
                }
                return method.getName().equals("toString") ? "channel 1" : null;
            });

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // development mode: the on-demand policy snapshots every request
        TransactionMonitorService3.getTransactionMonitor().setDevelopmentMode(true);
        // Filled before the services start, so the monitor starts with the RabbitMQ handler in its
        // slot.
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.RABBITMQ.ordinal()] = new RabbitMqConfigurableService();
        monitor = agent.startServices("snapshot", "transactionmonitor");

        agent.discoverBackends("RabbitMQ", "RABBITMQ");
    }

    @AfterAll
    static void stop() throws Exception {
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.RABBITMQ.ordinal()] = null;
        // Development mode is set on the shared monitor, so it is turned back off before the
        // kernel stops.
        monitor.setDevelopmentMode(false);
        agent.stop();
    }

    /**
     * R1: a publish in a business transaction is an exit call of type JMS; its first call reports the backend for
     * resolution, and once the controller resolved it the call is in the transaction's snapshot with the exchange and
     * routing key as its detail. The broker's host and channel are read under hidden names (README).
     */
    @Test
    void publishInATransactionIsAnExitCallWithItsExchangeAndRoutingKey() throws Exception {
        // First publish: the backend is not yet resolved, so publish returns null, yet one call of
        // type JMS, not RABBITMQ, is pending.
        assertNull(publish("orders", "orders.new"), "an unresolved backend is not in the snapshot yet");
        List<ExitCallInfo> pending = agent.pendingCalls(TransactionExitPointType.JMS);
        assertEquals(1, pending.size(), String.valueOf(pending));
        ExitCallInfo info = pending.get(0);
        // Answers the pending call as the controller would, with id 77; later publishes to this
        // backend enter the snapshot.
        agent.resolveBackend(info, BACKEND_ID);

        SnapshotExitCall exitCall = publish("invoices", "invoices.paid");
        assertNotNull(exitCall, "the snapshot took the exit call");
        assertEquals(TransactionExitPointType.JMS, exitCall.getType());
        // The detail is the exchange followed directly by the routing key, with no separator, here
        // invoicesinvoices.paid.
        assertEquals("invoices" + "invoices.paid", exitCall.getDetailString());
        assertEquals(String.valueOf(BACKEND_ID), exitCall.getToComponentId(), "the resolved backend's id");
        // Both publishes reached the proxy, so the interceptor does not hold back the channel
        // call.
        assertEquals(2, published.size(), "the interceptor leaves the publish calls to the channel");
    }

    /** One publish in a snapshotted business transaction; returns the last exit call its snapshot took, or null. */
    private static SnapshotExitCall publish(String exchange, String routingKey) throws Exception {
        // Begins a transaction on this thread; the fixture receives the arguments as given.
        TransactionContext5 transaction = KernelFixture.beginTransaction(monitor, 2L, "Place order", 7L);
        // Takes the snapshot manager from the kernel's service context and starts call-stack
        // collection, so this transaction's exit calls are recorded in its snapshot frame.
        SnapshotManager snapshots = (SnapshotManager) agent.kernel.getLifeCycleManager().getServiceContext().getService(SnapshotManager.class);
        ((SnapshotService) snapshots).collectCallStack(transaction, CallStackCollector.DEFAULT);
        try {
            AMQP.BasicProperties props = MessageProperties.TEXT_PLAIN;
            byte[] body = "tea".getBytes("UTF-8");
            // Ordered as basicPublish takes them: exchange, routing key, mandatory, immediate,
            // properties, body; the interceptor reads this array, not the real call.
            Object[] params = {exchange, routingKey, false, false, props, body};
            RabbitMqExitPointInterceptor interceptor = new RabbitMqExitPointInterceptor();
            String className = channel.getClass().getName();
            // The state from begin is passed to end; end gets no exception and a null result,
            // because basicPublish returns nothing.
            Object state = interceptor.onMethodBeginTracked(channel, className, "basicPublish", params, 0);
            channel.basicPublish(exchange, routingKey, false, false, props, body);
            interceptor.onMethodEndTracked(state, channel, className, "basicPublish", params, null, null, 0);
            // The frame lists the exit calls the snapshot took; the last one, if any, belongs to
            // this publish.
            List<SnapshotExitCall> calls = transaction.getExitCallFrame().getCalls();
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        } finally {
            // Ended and cleared in finally, so the next publish starts a fresh transaction with
            // its own snapshot.
            snapshots.endSnapshot(transaction);
            monitor.clearCurrentTransaction();
        }
    }
}
