package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetric;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ChildTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.StatementInterceptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Exit-call metrics collection: a call to a database made in a business transaction the controller knows counts in
 * that transaction's exit-call metrics (kept in the agent's metric collector, which uploads them) under the backend
 * the controller resolved.
 */
class ExitCallMetricsTest {

    private static final long BACKEND_ID = 61L;
    private static final long TRANSACTION_ID = 17L;

    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    private static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=billing,nodeName=node-1");
        // the JDBC exit service in its slot, as the full kernel flavour registers it (its class name is hidden)
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JDBC.ordinal()] = new JdbcTransactionService();
        monitor = agent.startServices("snapshot", "transactionmonitor");

        agent.discoverBackends("JDBC", "JDBC");
        connection = DriverManager.getConnection("jdbc:h2:mem:billing;DB_CLOSE_DELAY=-1", "sa", "");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JDBC.ordinal()] = null;
        agent.stop();
    }

    @Test
    void exitCallsOfATransactionAreCountedUnderTheirResolvedBackend() throws Exception {
        // a transaction the controller registered: its metrics report to the agent's collector
        AgentBusinessTransaction bt = monitor.getTransactionRegistry().getOrCreateById(TRANSACTION_ID);
        query(bt);
        List<ExitCallInfo> pending = agent.pendingCalls(TransactionExitPointType.JDBC);
        assertEquals(1, pending.size(), String.valueOf(pending));
        ExitCallInfo info = pending.get(0);
        // the controller's node-resolution reply, as the registry's refresh hands it on
        agent.resolveBackend(info, BACKEND_ID);

        query(bt);
        query(bt);

        // the two calls to the resolved backend count in the transaction's exit-call metrics for that backend and type
        ExitPointMetricSet metrics = bt.getExitCallReporter().getStringMetric(String.valueOf(BACKEND_ID),
                TransactionExitPointType.JDBC, Collections.<ExitPointDescriptor>emptyList(), "", true, false);
        assertEquals(2, metrics.getCallCounter().getCount(), "calls");
        assertEquals(0, metrics.getErrorCounter().getCount(), "errors");
        assertEquals(2, metrics.getResponseTimeMetric().getCount(), "timed calls");
        assertTrue(bt.getMetrics().isReady(), "reported through the agent's metric collector");
    }

    /** A custom exit call counts in its transaction's metrics as an error only when it ended by an exception. */
    @Test
    void customExitCallIsAnErrorOnlyWhenItFailed() throws Exception {
        AgentBusinessTransaction bt = monitor.getTransactionRegistry().getOrCreateById(TRANSACTION_ID + 1);
        ExitPointMetricSet metrics = bt.getExitCallReporter().getStringMetric("62", TransactionExitPointType.CUSTOM,
                Collections.<ExitPointDescriptor>emptyList(), "", false, false);
        ChildTransaction transaction = new ChildTransaction(bt);
        ExitCallMetric call = transaction.getExitCallMetric(62L, false);
        call.initialize(metrics, null);
        // as the custom exit interceptor records its calls: the last argument is whether the call threw
        transaction.recordExitCall(false, call, 4L, false);
        transaction.recordExitCall(false, call, 5L, false);
        transaction.recordExitCall(false, call, 6L, true);
        transaction.flushMetrics();
        assertEquals(3, metrics.getCallCounter().getCurrentValue().getSum(), "calls");
        assertEquals(1, metrics.getErrorCounter().getCurrentValue().getSum(), "errors");
    }

    /** Calls to a backend not resolved yet, counted before the transaction was registered, reach the collector. */
    @Test
    void unresolvedCallsCountedBeforeRegistrationAreReported() throws Exception {
        MetricCollector collector = monitor.getServiceContext().getAgentContext().getMetricCollector();
        MetricAggregator metrics = new MetricAggregator(collector, "bt", TRANSACTION_ID + 2);
        ExitCallReporter reporter = new ExitCallReporter(metrics, monitor);
        ExitCallInfo call = new ExitCallInfo(TransactionExitPointType.JDBC, Collections.singletonMap("URL", "jdbc:h2:mem:orders"));
        reporter.reportUnresolvedExitCall(null, call, TransactionExitPointType.JDBC, "orders",
                Collections.<ExitPointDescriptor>emptyList(), true, 7, false, false, null, false);
        AggregatedMetric local = reporter.getExitCallMetric(call, TransactionExitPointType.JDBC,
                Collections.<ExitPointDescriptor>emptyList(), "orders", true, false).getCallCounter();
        metrics.activate();
        reporter.reportMetrics(collector);
        MetricSpec spec = ((com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator) local).getSpec();
        assertEquals(1, collector.lookup(spec).getCount());
    }

    /** Two custom metrics of one exit call count each under its own name in the transaction's metrics. */
    @Test
    void customExitMetricsCountUnderTheirOwnNames() throws Exception {
        MetricAggregator metrics = monitor.getTransactionRegistry().getOrCreateById(TRANSACTION_ID + 3).getMetrics();
        AggregatedMetric orders = metrics.getMetric(PooledExitCallMetric.acquire(5L, BTPerformanceCounterType.CUSTOM_SUM,
                Collections.<ExitPointDescriptor>emptyList(), TransactionExitPointType.CUSTOM, "62", "orders", false, "62", false));
        AggregatedMetric items = metrics.getMetric(PooledExitCallMetric.acquire(5L, BTPerformanceCounterType.CUSTOM_SUM,
                Collections.<ExitPointDescriptor>emptyList(), TransactionExitPointType.CUSTOM, "62", "items", false, "62", false));
        assertNotSame(orders, items);
    }

    /** One query in a transaction of the business transaction, between its interceptor's begin and end. */
    private static void query(AgentBusinessTransaction bt) throws Exception {
        monitor.startTransaction(bt);
        try (Statement st = connection.createStatement()) {
            AbstractBciInterceptor interceptor = new StatementInterceptor();
            String sql = "select 1";
            Object[] params = new Object[]{sql};
            Object state = interceptor.onMethodBeginTracked(st, st.getClass().getName(), "executeQuery", params, 0);
            Object result = st.executeQuery(sql);
            interceptor.onMethodEndTracked(state, st, st.getClass().getName(), "executeQuery", params, null, result, 0);
        } finally {
            monitor.clearCurrentTransaction();
        }
    }
}
