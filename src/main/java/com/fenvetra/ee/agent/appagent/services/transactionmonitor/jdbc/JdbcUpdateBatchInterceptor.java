/*
 * Intercepts batch updates on JDBC statements and fills snapshot exit calls with batch details.
 * AbstractInterceptor drives the flow and calls back into getConnection for the statement's
 * connection and addSnapshotDetails to describe the call. addSnapshotDetails reads the
 * StatementStats that JdbcTransactionContext keeps per statement, and chooses between monitored
 * details, raw SQL with binds, or masked batch text. onMethodEndTracked ends JDBC tracking when
 * the exit belongs to the current transaction record. Names and labels are produced at class load
 * by decodeChars and decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public class JdbcUpdateBatchInterceptor extends AbstractInterceptor {

	/**
	 * This is an instance field, so the static log field is already set when it is evaluated. The
	 * trace level is captured once per interceptor instance.
	 */
	private final boolean traceEnabled = JdbcUpdateBatchInterceptor.log
	.isTraceEnabled();

	private static final Logger log = Logger
	.getLogger(decodeString(decodeChars("")));

	/**
	 * The ordinal of this interceptor's entry in FastInterceptorClassRegistry is the id reported
	 * by getInterceptorId.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.JDBCUpdateBatchInteceptor
	.ordinal();

	private static final String interceptorName = decodeString(decodeChars(""));
	private static final String interceptorDescription = decodeString(decodeChars(""));

	private static final String queryKey = decodeString(decodeChars(""));

	private static NameValuePair[] properties;

	private static final String[] strings = new String[5];

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	/**
	 * Returns the connection of the invoked statement.
	 */
	@Override
	protected Connection getConnection(Object invokedObject,
			Object[] currentArgs, Object result)  throws SQLException{
		return  ((Statement)invokedObject).getConnection();
	}
	/**
	 * Adds the batch details of the invoked statement to the snapshot exit call.
	 */
	@Override
	protected void addSnapshotDetails(TransactionRecord record, Object invokedObject, String fullMethodName, String returnTypeName,
			                                  Object[] currentArgs, Throwable throwable, Object result,
			                                  SnapshotExitCall currentCall) {
		// The mode is read once, so every check in this call sees the same value. At 0, the first
		// case that fills the detail returns. Any other value lets later cases run and overwrite
		// the detail string.
		final int i = AgentFlags.branchMode;
		// If not a snapshot transaction, nothing to do...
		TransactionContext5 ltc = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
		// Details are recorded only when the current transaction has a snapshot or
		// SnapshotService.interceptorEnabled is set. With no current transaction, nothing is
		// recorded.
		if ((null == ltc) || ((!ltc.hasSnapshot()) && (
				!SnapshotService.interceptorEnabled))){
				return;
		}
		// The one-pair property array is shared by every call and is built in the static
		// initializer.
		currentCall.setProperties(properties );
		StatementStats statementStats = JdbcTransactionContext
		.getContext(invokedObject);
		// With no stats for this statement, the detail becomes strings[0] followed by a tag from
		// JdbcTransactionContext, or the fixed strings[1] text when no tag resolves.
		if (statementStats == null) {
			String tag = JdbcTransactionContext.resolveTag(invokedObject,
					fullMethodName);
			if (tag != null){
				currentCall.setDetailString(strings[0] + tag);
				if (i == 0) return;
			}
			currentCall.setDetailString(strings[1]);
			return;
		}
		// Monitored statements get their details from JdbcCallTracker.
		if(statementStats.isMonitored()){
			JdbcCallTracker.addMonitoredDetails(currentCall, statementStats);
				if (i == 0) return;
		}
		// In raw SQL mode, positional bind variables take priority. Next comes a header line
		// followed by every batched statement, which JdbcCallTracker appends to the builder.
		if (RawSqlConfigListener.isRawSqlEnabled()) {
			List params =  statementStats.getBindVariables();
			// If we have positional parameters avail, then it is the raw Sql - add it upfront
			if (params != null && params.size() > 0) {
				currentCall.setDetailString(statementStats.getSqlText());
				currentCall.addBindVariables(statementStats
						.getBindVariables());
				currentCall.setQueryDroppedCount(statementStats.getDroppedCount());
				currentCall.setPreparedStmtBatch(true);
				if(i == 0) return;
			}
			Map batchStatementsMap = statementStats.getBatchStatements();
			if (null != batchStatementsMap
					&& !batchStatementsMap.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(strings[2]).append("\n");
				JdbcCallTracker.appendBatchStatements(batchStatementsMap, sb);
				currentCall.setDetailString(sb.toString());
				currentCall.setQueryDroppedCount(statementStats.getDroppedCount());
				currentCall.setPreparedStmtBatch(true);
			}
			if(i == 0) return;
		}


		// In masked mode only the first key the map's iterator yields is reported, with its
		// BatchCountHolder value as the add-batch count. For example, a map holding "A" with 3 and
		// "B" with 2 reports one key and its own count, not 5.
		Map batchStatementsMap = statementStats.getBatchStatements();
		if (null != batchStatementsMap
				&& !batchStatementsMap.isEmpty()) {
			// Only the first batched statement is reported
			String sqlStr = (String) batchStatementsMap
			.keySet().iterator().next();
			currentCall.setDetailString(sqlStr);
			currentCall.setAddBatchCountForPS(((BatchCountHolder) batchStatementsMap
					.get(sqlStr)).getValue());
			currentCall.setQueryDroppedCount(statementStats.getDroppedCount());
			currentCall.setPreparedStmtBatch(true);
			if(i == 0) return;
		}
		// This is the last resort: the statement's SQL text and its bind variables.
		List bindVariables = statementStats.getBindVariables();
		if (null != bindVariables && bindVariables.size() > 0) {
			currentCall.setDetailString(statementStats.getSqlText());
			currentCall.addBindVariables(statementStats
					.getBindVariables());
			currentCall.setQueryDroppedCount(statementStats.getDroppedCount());
			currentCall.setPreparedStmtBatch(true);
		}
	}

	/**
	 * Ends the JDBC tracking when the exit belongs to the current transaction record.
	 */
    @Override
	public void onMethodEndTracked(Object invokedObject, Object agentRuntime,
			String fullMethodName, String returnTypeName, Object[] currentArgs,
			Throwable throwable, Object result, int methodCallId) {
		// The record is read before the superclass handles the exit, so the comparison uses the
		// record that was current when the exit began.
		TransactionRecord
		currentTxRecord = TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
        super.onMethodEndTracked(invokedObject, agentRuntime, fullMethodName, returnTypeName, currentArgs, throwable, result, methodCallId);
		//Now if the Exit is being called on the initiating transaction only terminate the tracking
        if (currentTxRecord != null && currentTxRecord.isEqualTo(invokedObject)) {
            JdbcTransactionContext.onExit(agentRuntime);
        }
	}

	@Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}

    static {
        // strings[3] and strings[4] must be assigned before properties is built from them below.
        JdbcUpdateBatchInterceptor.strings[0] = decodeString(decodeChars(""));
        JdbcUpdateBatchInterceptor.strings[1] = decodeString(decodeChars(""));
        JdbcUpdateBatchInterceptor.strings[2] = decodeString(decodeChars(""));
        JdbcUpdateBatchInterceptor.strings[3] = decodeString(decodeChars(""));
        JdbcUpdateBatchInterceptor.strings[4] = decodeString(decodeChars(""));
        properties = new NameValuePair[] { new NameValuePair(strings[3], strings[4]) };
    }

    // Private decoding methods
    private static char[] decodeChars(String chars){
        char[] charArray = chars.toCharArray();
        if (charArray.length == 1) charArray[0] ^= 0x25;
        return charArray;
    }
    /**
     * XORs each character in place with a five-entry key chosen by index modulo 5, then interns
     * the result, so callers share one instance per distinct string.
     */
    private static String decodeString(char[] charArray){
        int i = 0;
        for (int l = charArray.length; l > i; i++){
            charArray[i] ^= new int[] {'B', '$', 0x1C, 'o', '%'}[i % 5];
        }
        return new String(charArray).intern();
    }
}
