/*
 * A call flows through three hooks. createExitCallState builds the record and tries to attach a
 * connection from the target and arguments; requiresExitCallTracking and isDeferred then choose
 * begin-time or end-time backend resolution by whether a connection was found.
 * createExitCallHandler, at method end, retries with the result before handing over to the
 * processor. The record is the only state the hooks share, so per-call data lives there, and
 * subclasses override attachConnection to change how the connection is kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the JDBC exit interceptors. Each exit call gets a {@link RequestContext} (the database record) holding the
 * connection the subclass finds from the statement, the connection or the returned object; the backend is resolved by
 * {@link JdbcExitCallProcessor} from that connection's URL, at method begin when the connection is known then, else
 * at method end; the subclass fills the snapshot exit call (SQL, properties).
 */
public abstract class AbstractInterceptor extends AbstractExitPointInterceptor {
    private static final Logger LOG = Logger.getLogger(AbstractInterceptor.class);

    /** The connection of the call, from the invoked object, the arguments or (at method end) the result; null if unknown yet. */
    protected abstract Connection getConnection(Object target, Object[] args, Object result) throws SQLException;

    /** Fills the snapshot exit call of a finished call. */
    protected abstract void addSnapshotDetails(TransactionRecord record, Object target, String className, String methodName,
                                               Object[] args, Throwable thrown, Object result, SnapshotExitCall exitCall);

    /** Whether this call becomes an exit call at all: by default when JDBC backends are detected. */
    protected boolean isExitEnabled(TransactionRecord record) {
        // Checked once per call, before any connection lookup; when it is false, no record is
        // made.
        return JdbcExitCallProcessor.getInstance().isEnabled();
    }

    /** Whether the snapshot exit call is left without the call's details. */
    protected boolean isSnapshotExempt(TransactionRecord record) {
        // A subclass can return true to keep the exit call but skip addSnapshotDetails.
        return false;
    }

    /** Keeps a connection on the record; by default the connection is the driver's own and is used as it is. */
    protected void attachConnection(Connection conn, RequestContext info) {
        // Overriders must set rawConnection, because every later check of whether the call has a
        // connection reads only that field.
        info.rawConnection = conn;
        info.reuseConnection = true;
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 tc, AbstractExitPointInterceptor interceptor, Object target,
                                                    String className, String methodName, Object[] args, int depth) {
        RequestContext info = new RequestContext(interceptor);
        // Returns null before any lookup, so getConnection is never called for a call with exits
        // disabled.
        if (!isExitEnabled(info)) {
            return null;
        }
        // At begin there is no result yet, so the subclass can only find the connection from the
        // target or the arguments.
        attach(info, target, args, null);
        return info;
    }

    /** The backend is resolved at method begin when the connection is known then. */
    @Override
    protected boolean requiresExitCallTracking(TransactionRecord record) {
        // The two methods are complements, so for a given record exactly one of them is true.
        return hasConnection(record);
    }

    /** Otherwise (a connection being acquired) at method end, from the returned connection. */
    @Override
    protected boolean isDeferred(TransactionRecord record) {
        return !hasConnection(record);
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object target, String className, String methodName, Object[] args,
                                                        Throwable thrown, Object result, ExitCallFrame frame, TransactionRecord record) {
        // Retries only when begin found no connection, now with the returned object, such as a
        // Connection returned by the method; a record of another type is left alone.
        if (record instanceof RequestContext && !hasConnection(record)) {
            attach((RequestContext) record, target, args, result);
        }
        // With still no connection there is no handler, and no backend is resolved for this call.
        return hasConnection(record) ? JdbcExitCallProcessor.getInstance() : null;
    }

    @Override
    protected void captureExitCallState(TransactionRecord record, Object target, String className, String methodName, Object[] args,
                                        Throwable thrown, Object result, SnapshotExitCall exitCall) {
        if (!isSnapshotExempt(record)) {
            addSnapshotDetails(record, target, className, methodName, args, thrown, result, exitCall);
        }
    }

    @Override
    protected boolean shouldTrackExitCall() {
        return true;
    }

    @Override
    protected boolean shouldCaptureEntry(int depth) {
        // Entry and exit capture are off at every depth, so JDBC calls only ever produce exit
        // calls.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int depth) {
        return false;
    }

    /** A JDBC call outside a transaction starts none: nothing to capture. */
    @Override
    protected void captureEntryState(Object target, String className, String methodName, Object[] args, Throwable thrown,
                                     Object result, TransactionContext5 transaction, int depth) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    private void attach(RequestContext info, Object target, Object[] args, Object result) {
        try {
            Connection conn = getConnection(target, args, result);
            // A null connection attaches nothing, so the record keeps whatever it already had.
            if (conn != null) {
                attachConnection(conn, info);
            }
        } catch (SQLException e) {
            // The SQLException is logged at debug under the interceptor's name and swallowed. The
            // record is left without a connection, so resolution falls to method end or does not
            // happen.
            LOG.debug(getName(), e);
        }
    }

    private static boolean hasConnection(TransactionRecord record) {
        // The instanceof check makes a record of any other type count as having no connection.
        return record instanceof RequestContext && ((RequestContext) record).rawConnection != null;
    }
}
