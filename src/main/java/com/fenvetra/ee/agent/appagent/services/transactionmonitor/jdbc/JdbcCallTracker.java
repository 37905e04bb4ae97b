/*
 * Static entry points that instrumented JDBC code calls to time statement and result-set work per
 * thread. Each thread's JdbcCallRegistry sits in contextHolder and is created lazily by beginCall
 * or setSnapshotCall unless tracking is disabled. The other methods do nothing when the thread has
 * no registry or the object has no record. finishCall stamps the record, and finishTimedCall and
 * reportError measure elapsed time from that stamp. Errors, and iterations whose total time passes
 * the slow threshold, become JDBC exit calls in the current transaction's snapshot, and endCall
 * closes the record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.BatchCountHolder;
import java.util.Map;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.string.StringUtils;

public class JdbcCallTracker {

    /**
     * The single instance exists only to hold the per-thread registries.
     */
    private static final JdbcCallTracker instance = new JdbcCallTracker();
    /**
     * This one array is built once and set as the properties of each exit call that reportExitCall
     * creates.
     */
    private static final NameValuePair[] defaultProperties;
    private final ThreadLocalHolder<JdbcCallRegistry> contextHolder = new ThreadLocalHolder<JdbcCallRegistry>();

    /**
     * This only stops new registrations. Records already registered still finish, report and end.
     */
    public static boolean disabled = false;
    private static final String[] strings;

    static {
        String[] strs1 = new String[4];

        strs1[0] = unscramble("");
        strs1[1] = unscramble("");
        strs1[2] = unscramble("");
        strs1[3] = unscramble("");
        strings = strs1;
        defaultProperties = new NameValuePair[]{new NameValuePair(strings[3], strings[2])};
    }

    /**
     * Ends the jdbc call registered for the given object.
     *
     * @param call the statement or resultset to unregister
     */
    public static void endCall(Object call, boolean firstError) {
        // Never creates a registry, so ending a call on a thread that began none is a no-op.
        final JdbcCallRegistry instanceAgentContext = instance.contextHolder.get();
        if (null != instanceAgentContext) {
            instanceAgentContext.endCall(call, firstError);
        }
    }

    public static void beginCall(Object call, String callingClass, String callingMethod) {
        if (disabled) return;
        // The registry is created on first use and kept for the thread until clearCurrent or
        // clearAll.
        JdbcCallRegistry threadContext = instance.contextHolder.get();
        if (null == threadContext) {
            threadContext = new JdbcCallRegistry();
            instance.contextHolder.set(threadContext);
        }
        threadContext.beginCall(call, callingClass, callingMethod);
    }

    public static void setSnapshotCall(Object call, SnapshotExitCall snapshotExitCall) {
        if (disabled) return;
        JdbcCallRegistry threadContext = instance.contextHolder.get();
        if (null == threadContext) {
            threadContext = new JdbcCallRegistry();
            instance.contextHolder.set(threadContext);
        }
        // The record carries the given exit call, so endCall later writes row count and time into
        // its properties. The same cap as beginCall applies.
        threadContext.beginSnapshotCall(call, snapshotExitCall);
    }

    /**
     * Records the current time on the call record of a ResultSet, Statement etc.
     *
     * @param resultSetOrStatement the resultset, statement etc. which is invoking this method
     */
    public static void finishCall(Object resultSetOrStatement) {
        JdbcCallRegistry instanceAgentContext = instance.contextHolder.get();
        if (instanceAgentContext != null) {
            JdbcCallRecord context = instanceAgentContext.getRecord(resultSetOrStatement);
            if (null != context) {
                context.setTimestamp(Clock.now());
            }
        }
    }

    /**
     * Report the error.
     *
     * @param callObject     the calling object
     * @param clazz          the calling class
     * @param method1        the calling method
     * @param throwableClass the error that was raised
     */
    public static void reportError(Object callObject, String clazz, String method1, Object throwableClass) {

        // The error goes to the error service with the call's detail string. The exit call is then
        // reported with a null error record.
        JdbcCallRegistry registry = instance.contextHolder.get();
        if (registry != null) {
            JdbcCallRecord jdbcCallAgentContext = registry.getRecord(callObject);
            if (null != jdbcCallAgentContext) {
                StringBuilder targetService = new StringBuilder();
                targetService.append(strings[1]).append(jdbcCallAgentContext.getDetailString()).append("");
                ErrorRecord err = ErrorRecorder.createErrorInfo(throwableClass, targetService.toString());
                TransactionMonitorService3.getTransactionMonitor().getErrorService().record(err);
                // This is the time since the last finishCall stamp, truncated to int.
                int time = (int) (Clock.now() - jdbcCallAgentContext.getTimestamp());
                reportExitCall(clazz, method1, jdbcCallAgentContext, time, null);
            }
        }
    }

    public static void finishTimedCall(Object callObject, String className, String methodName) {
        JdbcCallRegistry registry = instance.contextHolder.get();
        if (registry != null) {
            JdbcCallRecord jdbcCallAgentContext = registry.getRecord(callObject);
            if (null != jdbcCallAgentContext) {
                // The timestamp is not reset here, so each row's time runs from the last
                // finishCall.
                int timeTaken = (int) (Clock.now() - jdbcCallAgentContext.getTimestamp());
                jdbcCallAgentContext.addIterationTime(timeTaken);
                jdbcCallAgentContext.incrementRowCount();
                // Reporting happens once, when the running total first passes the threshold. With
                // a threshold of 100 and rows of 40, 40 and 30, the totals are 40, 80 and 110, so
                // the third row reports with a timeTaken of 30.
                if (!jdbcCallAgentContext.isReported() && jdbcCallAgentContext.getIterationTime() > TransactionMonitorService3.getTransactionMonitor().getExitCallMonitor().getSlowThreshold()) {
                    //save the transaction details
                    reportExitCall(className, methodName, jdbcCallAgentContext, timeTaken, null);
                }
            }
        }
    }

    private static void reportExitCall(String className, String methodName, JdbcCallRecord jdbcCallAgentContext, int timeTaken, ErrorRecord errorRecord) {
        final boolean z = AgentFlags.branchFlag;
        TransactionContext5 transactionContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();

        // An exit call is built only for a current transaction that has an unsuppressed snapshot.
        if (transactionContext != null && transactionContext.hasSnapshot() && !transactionContext.isSnapshotSuppressed()) {

            Snapshot snapshot = transactionContext.getSnapshot();

            if (null != snapshot) {

                StringBuilder sb = new StringBuilder();

                SnapshotExitCall snapshotExitCall = new SnapshotExitCall();

                if (errorRecord != null) {
                    snapshotExitCall.setErrorCount(1);
                    snapshotExitCall.setErrorDetails(errorRecord.getDetails());
                }

                sb.append(className).append("").append(methodName);
                snapshotExitCall.setCallingMethod(sb.toString());
                snapshotExitCall.setTimeTakenInMillis(timeTaken);

                String sn = transactionContext.getSequenceId();
                // An index is taken for each exit call built, whether or not a sequence id exists.
                int counter = transactionContext.getNextExitCallIndex();

                if (sn != null) {
                    // This clears the builder for reuse. The calling-method text was already
                    // copied by toString.
                    StringUtils.truncate(sb, 0);
                    sb.append(sn).append("").append(counter);
                    snapshotExitCall.setSnapshotSequenceCounter(sb.toString());
                    if (z) {
                        // With branchFlag set, the combined value is replaced by the bare counter.
                        snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(counter));
                    }
                } else {
                    snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(counter));
                }

                snapshotExitCall.setToComponentId(jdbcCallAgentContext.getComponentId());
                snapshotExitCall.setType(TransactionExitPointType.JDBC);
                snapshotExitCall.setExitPointName(strings[0]);
                snapshotExitCall.setProperties(defaultProperties);
                snapshotExitCall.setDetailString(jdbcCallAgentContext.getDetailString());
                snapshotExitCall.addResultSetIterationTime(jdbcCallAgentContext.getIterationTime());
                snapshotExitCall.addResultSetRowsCount(jdbcCallAgentContext.getRowCount());
                // The record is linked only if the snapshot accepted the call, which lets endCall
                // update this exit call's final count and time.
                boolean b = snapshot.addExitCall(snapshotExitCall);
                if (b) {
                    jdbcCallAgentContext.setSnapshotExitCall(snapshotExitCall);
                }

                if (errorRecord != null) {
                    snapshotExitCall.setErrorCount(1);
                    snapshotExitCall.setErrorDetails(errorRecord.getDetails().toString());
                    // With an error record and branchFlag clear, this returns before marking the
                    // record reported, so a later finishTimedCall can report it again.
                    if (!z) return;
                }

                // Once set, finishTimedCall stops reporting this record.
                jdbcCallAgentContext.setReported(true);
            }
        }
    }

    /** Detail of a batch whose statements were normalized: each statement with the times it was added. */
    static void addMonitoredDetails(SnapshotExitCall exitCall, StatementStats stats) {
        StringBuilder sb = new StringBuilder();
        appendBatchStatements(stats.getBatchStatements(), sb);
        exitCall.setDetailString(sb.toString());
        // The exit call takes the batch's dropped-statement count from the stats and is flagged as
        // a prepared-statement batch.
        exitCall.setQueryDroppedCount(stats.getDroppedCount());
        exitCall.setPreparedStmtBatch(true);
    }

    /** One line per batched statement: the SQL and how many times it was added. */
    static void appendBatchStatements(Map<String, BatchCountHolder> batchStatements, StringBuilder sb) {
        for (Map.Entry<String, BatchCountHolder> entry : batchStatements.entrySet()) {
            // For example, a key "SELECT 1" with count 3 gives the line "SELECT 1 [3]" followed by
            // a newline.
            sb.append(entry.getKey()).append(" [").append(entry.getValue().getValue()).append("]\n");
        }
    }

    /**
     * An exit call placed into a call graph (a snapshot's, or one a language agent reported): a statement's exit call
     * takes the iteration of its result set read so far on this thread; other calls are left as they are.
     */
    public static void process(SnapshotExitCall exitCall, boolean inCallGraph) {
        JdbcCallRegistry registry = instance.contextHolder.get();
        // This does nothing outside a call graph or on a thread that never began a call.
        if (inCallGraph && registry != null) {
            registry.addIterationDetails(exitCall);
        }
    }

    public static void clearCurrent() {
        // This drops the thread's registry together with any active records, and the next
        // beginCall starts a fresh one.
        instance.contextHolder.set(null);
    }

    public static void clearAll() {
        try {
            // A ReflectionException2 here is ignored, leaving whatever the holder still has.
            instance.contextHolder.clearAll();
        } catch (ReflectionException2 ex) {
        }
    }

    /**
     * Index 6 gives 6 % 5 = 1 and is XORed with 45. Unlike the other decoders there is no
     * single-character step.
     */
    private static String unscramble(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; ++i) {
            buf[i] ^= i % 5 == 0 ? 107 : i % 5 == 1 ? 45 : i % 5 == 2 ? 126 : i % 5 == 3 ? 86 : 50;
        }
        return new String(buf).intern();
    }
}
