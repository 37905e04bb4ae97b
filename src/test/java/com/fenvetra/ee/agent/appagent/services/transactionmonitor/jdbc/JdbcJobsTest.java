/*
 * Drives the agent's JDBC interceptors against a real in-memory H2 database and checks the exit
 * calls that land in transaction snapshots. start() boots the kernel fixture, puts the JDBC exit
 * service in its handler slot, starts the snapshot and transaction-monitor services, creates a
 * small orders table and resolves the database backend once, so every later exit call names the
 * same backend id. Each test wraps real JDBC calls in KernelFixture.call with an interceptor,
 * inside inTransaction, and asserts on the last exit call that the snapshot took. The static
 * fields are shared by all tests, and rawSql flips a global setting that each test restores in a
 * finally block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic.JdbcDynamicRuleSetB;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.spi.ControllerResponse;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.fenvetra.ee.agent.appagent.kernel.KernelFixture.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JDBC jobs on an H2 in-memory database: the JDBC exit service runs in the transaction monitor started by the
 * kernel, the controller's JDBC backend discovery rule is applied as its configuration reply applies it, and each
 * JDBC call is made between the begin and end calls of its interceptor, as the engine's woven code makes them, inside
 * a snapshotted business transaction.
 */
class JdbcJobsTest {

    /**
     * The id the simulated controller hands back for the database; exit calls carry it as the
     * string "42" in their to-component id.
     */
    private static final long BACKEND_ID = 42L;

    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    private static JdbcTransactionService service;
    private static Connection connection;
    /**
     * The exit-call info the very first query reported, captured before the backend was resolved,
     * so it still describes the unresolved backend.
     */
    private static ExitCallInfo reported;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // development mode: the on-demand policy snapshots every request
        TransactionMonitorService3.getTransactionMonitor().setDevelopmentMode(true);
        // the JDBC exit service in its slot, as the full kernel flavour registers it (its class name is hidden)
        service = new JdbcTransactionService();
        // The handler array is indexed by exit-point ordinal; stop() clears the same slot, so the
        // static array does not keep this service after the class finishes.
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JDBC.ordinal()] = service;
        // Returns the monitor that inTransaction begins and clears transactions on.
        monitor = agent.startServices("snapshot", "transactionmonitor");

        // Applies the JDBC backend discovery rule, so the first database call reports a backend
        // rather than going unnamed.
        agent.discoverBackends("JDBC", "JDBC");

        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the whole JVM, so the
        // data source in the connection test, opened on jdbc:h2:mem:shop, reaches this same table
        // and rows.
        connection = DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement s = connection.createStatement()) {
            // Exactly two rows (ids 1 and 2): the result-set test counts two rows, and the batch
            // test updates id 3, which matches nothing, so test order cannot change that count.
            s.execute("create table orders(id int primary key, item varchar(40))");
            s.execute("insert into orders values (1, 'tea'), (2, 'milk')");
        }
        // Must run after the discovery rule and the table exist; once it returns, the backend is
        // resolved for every test.
        reported = resolveBackend();
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        // Teardown undoes start in reverse: connection, handler slot, development mode, then the
        // kernel.
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.JDBC.ordinal()] = null;
        monitor.setDevelopmentMode(false);
        agent.stop();
    }

    /**
     * The first call to the database meets an unknown backend: it is reported for resolution; the controller answers
     * with the backend's id, as its node-resolution reply does. Returns the backend as the first call reported it.
     */
    private static ExitCallInfo resolveBackend() throws Exception {
        // The first JDBC call on the unknown backend, made inside a transaction so the interceptor
        // has a snapshot to report into.
        SnapshotExitCall first = inTransaction(() -> {
            Statement st = connection.createStatement();
            return call(new StatementInterceptor(), st, "executeQuery", new Object[]{"select count(*) from orders"},
                    () -> st.executeQuery("select count(*) from orders"));
        });
        // An exit call to a backend the controller has not yet named is held back from the
        // snapshot, so inTransaction returns null here.
        assertEquals(null, first, "an unresolved backend is not in the snapshot yet");
        // Exactly one pending JDBC call is expected; if the discovery rule did not apply, or the
        // call reported twice, this size check fails and prints the list.
        List<ExitCallInfo> pending = agent.pendingCalls(TransactionExitPointType.JDBC);
        assertEquals(1, pending.size(), String.valueOf(pending));
        ExitCallInfo info = pending.get(0);
        // Simulates the controller's reply, binding this pending call's backend to BACKEND_ID.
        agent.resolveBackend(info, BACKEND_ID);
        return info;
    }

    private static SnapshotManager snapshots() {
        // Looked up from the kernel's service context on every call rather than cached, and cast
        // to the concrete manager.
        return (SnapshotManager) agent.kernel.getLifeCycleManager().getServiceContext().getService(SnapshotManager.class);
    }

    /** Runs the body in a snapshotted business transaction; returns the last exit call its snapshot took, or null. */
    private static SnapshotExitCall inTransaction(Callable<?> body) throws Exception {
        // Each body gets a fresh business transaction named "Place order", with call-stack
        // collection turned on so the snapshot records exit calls.
        TransactionContext5 transaction = KernelFixture.beginTransaction(monitor, 2L, "Place order", 7L);
        ((SnapshotService) snapshots()).collectCallStack(transaction, CallStackCollector.DEFAULT);
        try {
            body.call();
            List<SnapshotExitCall> calls = transaction.getExitCallFrame().getCalls();
            // Only the last exit call is returned: for example, two calls recorded give the
            // second, and an empty list gives null.
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        } finally {
            snapshots().endSnapshot(transaction);
            monitor.clearCurrentTransaction();
        }
    }

    /**
     * A statement's query is an exit call of type JDBC; its first call reports the backend named from the
     * connection (the URL's provider); once the backend is resolved the call carries the backend's id and its SQL.
     */
    @Test
    void statementQueryIsAnExitCallToItsDatabaseWithItsSql() throws Exception {
        assertEquals(TransactionExitPointType.JDBC, reported.getExitPointType());
        // The display name is the vendor that FlushCounter.providerFor derives from the
        // connection's class name.
        assertEquals(FlushCounter.providerFor(connection.getClass().getName()).getVendor(), reported.getDisplayName());

        String sql = "select item from orders where id = 1";
        SnapshotExitCall exitCall = inTransaction(() -> {
            Statement st = connection.createStatement();
            // The interceptor is given the SQL padded with spaces, yet the expected detail string
            // is the bare sql, so the recorded SQL is trimmed: " select item … = 1 " becomes
            // "select item … = 1".
            return call(new StatementInterceptor(), st, "executeQuery", new Object[]{" " + sql + " "},
                    () -> st.executeQuery(sql));
        });
        assertNotNull(exitCall, "the snapshot took the exit call");
        assertEquals(TransactionExitPointType.JDBC, exitCall.getType());
        assertEquals(sql, exitCall.getDetailString());
        // Shows the resolution in start carried over: the call points at "42".
        assertEquals(String.valueOf(BACKEND_ID), exitCall.getToComponentId(), "the resolved backend's id");
    }

    /**
     * The SQL of a prepared statement is remembered when the connection hands it out, the values bound on it are
     * kept (raw SQL on, as the controller's call-graph setting turns it on), and its execution is an exit call with
     * that SQL.
     */
    @Test
    void preparedStatementExecutionCarriesItsSqlAndBinds() throws Exception {
        // Raw SQL is on only for this test; the finally block turns it off so the other tests see
        // normalised SQL.
        rawSql(true);
        try {
            String sql = "select item from orders where id = ? and item <> ?";
            SnapshotExitCall exitCall = inTransaction(() -> {
                // Intercepting prepareStatement on the connection is what remembers the SQL for
                // the statement it returns; the later executeQuery gets no SQL argument.
                PreparedStatement ps = (PreparedStatement) call(new SqlInterceptor(), connection, "prepareStatement",
                        new Object[]{sql}, () -> connection.prepareStatement(sql));
                JdbcPreparedStatementInterceptor binds = new JdbcPreparedStatementInterceptor();
                call(binds, ps, "setInt", new Object[]{1, 2}, () -> {
                    ps.setInt(1, 2);
                    return null;
                });
                call(binds, ps, "setString", new Object[]{2, "tea"}, () -> {
                    ps.setString(2, "tea");
                    return null;
                });
                // Binds are kept in index order: setInt(1, 2) and setString(2, "tea") give [2,
                // "tea"].
                assertArrayEquals(new Object[]{2, "tea"}, JdbcTransactionContext.getArguments(ps));
                return call(new PreparedStatementInterceptor(), ps, "executeQuery", new Object[0], ps::executeQuery);
            });
            assertNotNull(exitCall, "the snapshot took the exit call");
            assertEquals(TransactionExitPointType.JDBC, exitCall.getType());
            // With binds present the SQL is kept as written, placeholders included, rather than
            // normalised.
            assertEquals(sql, exitCall.getDetailString());
        } finally {
            rawSql(false);
        }
    }

    /** A statement the database refuses is an exit call with its error, named by the exception. */
    @Test
    void failingStatementRecordsItsError() throws Exception {
        // H2 has no invoices table, so the query fails.
        String sql = "select item from invoices";
        List<SQLException> refused = new ArrayList<SQLException>();
        SnapshotExitCall exitCall = inTransaction(() -> {
            Statement st = connection.createStatement();
            // The SQLException passes out of call, so the interceptor's end step sees the failure;
            // catching it lets the transaction end normally and keeps the exception for the
            // assertions.
            try {
                call(new StatementInterceptor(), st, "executeQuery", new Object[]{sql}, () -> st.executeQuery(sql));
            } catch (SQLException e) {
                refused.add(e);
            }
            return null;
        });
        assertEquals(1, refused.size(), "H2 refuses the unknown table");
        assertNotNull(exitCall, "an exit call with an error is always taken");
        assertEquals(sql, exitCall.getDetailString());
        assertEquals(1, exitCall.getErrorCount());
        // The error details must name the exception's simple class name; the details themselves
        // are the failure message.
        assertTrue(exitCall.getErrorDetails().contains(refused.get(0).getClass().getSimpleName()), exitCall.getErrorDetails());
    }

    /**
     * A statement's batch: each SQL added is kept on the statement and the batch's execution is one exit call
     * naming each statement (its literals masked) with the number of times it was added.
     */
    @Test
    void batchExecutionIsOneExitCallWithItsStatements() throws Exception {
        // Id 3 matches no row, so running the batch leaves the two rows untouched.
        String sql = "update orders set item = 'water' where id = 3";
        SnapshotExitCall exitCall = inTransaction(() -> {
            Statement st = connection.createStatement();
            StatementInterceptor2 addBatch = new StatementInterceptor2();
            // The same SQL is added twice, which produces the count [2] in the detail string.
            for (int i = 0; i < 2; i++) {
                call(addBatch, st, "addBatch", new Object[]{sql}, () -> {
                    st.addBatch(sql);
                    return null;
                });
            }
            return call(new JdbcUpdateBatchInterceptor(), st, "executeBatch", new Object[0], st::executeBatch);
        });
        assertNotNull(exitCall, "the snapshot took the batch's exit call");
        assertEquals(TransactionExitPointType.JDBC, exitCall.getType());
        // Both literals ('water' and 3) are masked to ?, and the one distinct statement is listed
        // on its own line with its count and a trailing newline.
        assertEquals("update orders set item = ? where id = ? [2]\n", exitCall.getDetailString());
    }

    /**
     * The result set a query hands out is followed through its rows: when its iteration ends the query's exit
     * call carries the number of rows read.
     */
    @Test
    void resultSetIterationCountsItsRows() throws Exception {
        String sql = "select item from orders";
        SnapshotExitCall exitCall = inTransaction(() -> {
            Statement st = connection.createStatement();
            // The result set the intercepted query returns is the one followed row by row.
            ResultSet rs = (ResultSet) call(new StatementInterceptor(), st, "executeQuery", new Object[]{sql},
                    () -> st.executeQuery(sql));
            JdbcResultSetInterceptor next = new JdbcResultSetInterceptor();
            // Only next goes through the interceptor; the false it returns after the second row
            // ends the iteration, and that is when the row count is put on the query's exit call.
            while ((Boolean) call(next, rs, "next", new Object[0], rs::next)) {
                rs.getString(1);
            }
            return null;
        });
        assertNotNull(exitCall, "the snapshot took the query's exit call");
        assertEquals(sql, exitCall.getDetailString());
        boolean rows = false;
        for (NameValuePair property : exitCall.getProperties()) {
            // The count is matched by a property value beginning with "2 ", whatever the
            // property's name; two rows are in the table.
            rows |= property.getValue() != null && property.getValue().startsWith("2 ");
        }
        assertTrue(rows, "the two rows read are on the exit call: " + Arrays.toString(exitCall.getProperties()));
    }

    /**
     * A connection handed out by a data source, and a connection's rollback, are exit calls to the connection's
     * database (the resolved backend).
     */
    @Test
    void connectionAcquisitionAndRollbackAreExitCalls() throws Exception {
        // A fresh data source on the same named database, rather than the existing connection, so
        // the getConnection call itself is intercepted.
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:shop");
        dataSource.setUser("sa");
        List<Connection> opened = new ArrayList<Connection>();
        SnapshotExitCall acquired = inTransaction(() -> {
            opened.add((Connection) call(new GetConnectionInterceptor(), dataSource, "getConnection", new Object[0],
                    dataSource::getConnection));
            return null;
        });
        // Try-with-resources closes the acquired connection even if an assertion fails.
        try (Connection pooled = opened.get(0)) {
            assertNotNull(acquired, "the snapshot took the connection's exit call");
            assertEquals(TransactionExitPointType.JDBC, acquired.getType());
            // The acquired connection reaches the already-resolved backend, so its exit call
            // carries "42".
            assertEquals(String.valueOf(BACKEND_ID), acquired.getToComponentId());
            // JDBC drivers reject rollback in auto-commit mode, so auto-commit is switched off
            // first.
            pooled.setAutoCommit(false);
            // A second transaction, so the rollback's exit call is the last one in its own
            // snapshot.
            SnapshotExitCall rolledBack = inTransaction(() -> call(new JdbcRollbackInterceptor(), pooled, "rollback",
                    new Object[0], () -> {
                        pooled.rollback();
                        return null;
                    }));
            assertNotNull(rolledBack, "the snapshot took the rollback's exit call");
            assertEquals(String.valueOf(BACKEND_ID), rolledBack.getToComponentId());
        }
    }

    /**
     * The dynamic monitor's statement rule set binds, on a statement class it is told of, the statement
     * interceptor (SQL execution), the result-set interceptor and the batch interceptor; a class it already knows is
     * not bound again.
     */
    @Test
    void discoveredStatementClassIsBoundOnce() throws Exception {
        // The rule set is built on the monitor's bytecode engine and the rule set of the service's
        // connection monitor.
        JdbcDynamicRuleSetB statements = new JdbcDynamicRuleSetB(monitor.getBciEngine(),
                ((JdbcMonitorConfig) service.connectionMonitor).getRuleSet());
        String statementClass;
        // The name of H2's statement class, read from a real statement that is closed right away.
        try (Statement st = connection.createStatement()) {
            statementClass = st.getClass().getName();
        }
        // The first match on an unknown class adds its bindings, as the repeat check below shows.
        assertTrue(statements.matches(statementClass));
        Set<Class<?>> bound = new HashSet<Class<?>>();
        // Every binding must target the statement class, and the set of interceptor classes
        // collected must be exactly the three expected.
        for (InterceptorBinding binding : statements.getBindings()) {
            assertTrue(binding.getMatchCriteria().matchesName(statementClass));
            bound.add(binding.getInterceptorClass());
        }
        assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(StatementInterceptor.class, ResultSetInterceptor.class,
                JdbcUpdateBatchInterceptor.class)), bound);
        // A second match on the same class is refused, and the binding count stays at 3.
        assertTrue(!statements.matches(statementClass), "a known class is not bound again");
        assertEquals(3, statements.getBindings().size());
    }

    /** The controller's configuration reply turns raw SQL on or off (its call-graph setting). */
    private static void rawSql(boolean on) throws Exception {
        // A minimal controller reply whose callGraphConfiguration sets rawSQL to the literal
        // "true" or "false".
        String reply = "<request><a n=\"success\">true</a><e n=\"applicationConfiguration\">"
                + "<e n=\"callGraphConfiguration\"><a n=\"rawSQL\">" + on + "</a></e></e></request>";
        // The listener is built over the transaction monitor's service config and the connection
        // monitor, then fed the parsed reply with status 200, as a live configuration update would
        // be.
        new RawSqlConfigListener(agent.kernel.getConfigManager().getServiceConfig("transactionmonitor"), agent.kernel.getConfigManager(),
                (JdbcMonitorConfig) service.connectionMonitor)
                .updateRules(KernelServices.getInstance().parseConfigResponse(new ControllerResponse(200, reply, null), null));
        // Checks the setting is global and static, which is why callers must restore it.
        assertEquals(on, RawSqlConfigListener.isRawSqlEnabled());
    }

    /**
     * Bind variables are counted outside quoted literals ('?' and ':name'); without binds or raw SQL the SQL is
     * normalised (its literals masked), with binds it is kept as written. The statement kinds' names and keyword
     * patterns are hidden (README), so every kind gets the same name and no kind is asserted here.
     */
    @Test
    void sqlParserCountsBindsAndMasksLiterals() {
        // Trace: the first ?, :b1 and the last ? count as 3; the '?:x' inside quotes counts as
        // none.
        assertEquals(3, SqlStatementParser.countBindVariables("update t set a = ?, b = :b1 where c = '?:x' and d = ?"));
        // A ? inside a quoted literal is not a bind, so the result is 0.
        assertEquals(0, SqlStatementParser.countBindVariables("select 'a?b' from dual"));

        String sql = "select item from orders where id = 17 and item = 'tea'";
        // No bind map and a zero bind count: the SQL is normalised, so 17 and 'tea' are masked.
        String normalised = SqlStatementParser.createStatementInfo(new StatementBindInfo(sql, null, 0)).getSql();
        assertNotEquals(sql, normalised);
        assertTrue(!normalised.contains("17") && !normalised.contains("tea"), normalised);
        // One bind (index 1 holding 17) keeps the SQL exactly as written.
        assertEquals(sql, SqlStatementParser.createStatementInfo(
                new StatementBindInfo(sql, Collections.<Integer, Object>singletonMap(1, 17), 1)).getSql());
    }
}
