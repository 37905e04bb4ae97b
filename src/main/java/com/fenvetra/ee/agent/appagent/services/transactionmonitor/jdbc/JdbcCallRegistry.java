/*
 * Tracks, for one thread, the JDBC calls in progress, keyed by the statement or result-set object,
 * each with a pooled JdbcCallRecord. beginCall and beginSnapshotCall add a record only while fewer
 * than maxRecords are active. endCall removes the record, records exit-call metrics with the
 * transaction monitor, and writes the row count and iteration time into any attached snapshot exit
 * calls. It then returns the record to the pool. JdbcCallTracker creates one registry per thread
 * and drives these methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.Map;

public class JdbcCallRegistry {

    private static final Logger logger;
    private static final String[] strings;

    static {
        String[] strs1 = new String[8];

        strs1[0] = unscrambleString(scrambleChars(""));
        strs1[1] = unscrambleString(scrambleChars(""));
        strs1[2] = unscrambleString(scrambleChars(""));
        strs1[3] = unscrambleString(scrambleChars(""));
        strs1[4] = unscrambleString(scrambleChars(""));
        strs1[5] = unscrambleString(scrambleChars(""));
        strs1[6] = unscrambleString(scrambleChars(""));
        strs1[7] = unscrambleString(scrambleChars(""));
        strings = strs1;
    }

    /**
     * Records are taken here in the begin methods and handed back in endCall. A call rejected by
     * the cap never takes one.
     */
    private JdbcCallRecordPool recordPool = new JdbcCallRecordPool();
    /**
     * This is static and public, so a change applies to the registries of every thread. It is set
     * to 10 in the static block below.
     */
    public static int maxRecords;
    // not thread safe: each thread holds its own registry
    private Map<Object, JdbcCallRecord> activeRecords = JdbcCallMaps.newMap();

    static {
        logger = Logger.getLogger(unscrambleString(scrambleChars("")));
        maxRecords = 10;
    }

    /**
     * At the cap the call is simply not tracked, so getRecord later returns null and the tracker
     * skips it. Reusing a call key replaces its map entry.
     */
    public void beginCall(Object call, String callingClass, String callingMethod) {
        // only a limited number of calls is tracked at once
        if (activeRecords.size() < maxRecords) {
            JdbcCallRecord rec = recordPool.acquire();
            rec.setCallingClass(callingClass);
            rec.setCallingMethod(callingMethod);
            activeRecords.put(call, rec);
        }
    }


    public void beginSnapshotCall(Object call, SnapshotExitCall exitCall) {
        if (activeRecords.size() < maxRecords) {
            JdbcCallRecord rec = recordPool.acquire();
            rec.setExitCall(exitCall);
            activeRecords.put(call, rec);
        }
    }

    public JdbcCallRecord getRecord(Object callObject) {
        return activeRecords.get(callObject);
    }


    /**
     * Exit calls are matched by identity, and only the first matching record gets the details.
     */
    void addIterationDetails(SnapshotExitCall exitCall) {
        for (JdbcCallRecord record : activeRecords.values()) {
            if (record.getExitCall() == exitCall) {
                appendDetails(record, exitCall);
                return;
            }
        }
    }

    /**
     * The flag is passed on as the boolean recorded with the metric. Release comes last because
     * the pool may hand the record out again.
     */
    public void endCall(Object object, boolean throwError) {
        JdbcCallRecord context = activeRecords.remove(object);
        if (context != null) {
            reportExit(context, throwError);

            SnapshotExitCall callIterations = context.getExitCall();

            if (null != callIterations) {
                //now we need to get the properties as a map
                appendDetails(context, callIterations);
            }
            // This is the exit call that JdbcCallTracker attached once the snapshot accepted it.
            // Its count and time are overwritten with the final totals, and the time is truncated
            // to int.
            SnapshotExitCall timedCall = context.getSnapshotExitCall();
            if (null != timedCall) {
                timedCall.setCount(context.getRowCount());
                timedCall.setTimeTakenInMillis((int) context.getIterationTime());
            }
            recordPool.release(context);
        }
    }

    /**
     * Nothing is recorded when no transaction is current on this thread.
     */
    private void reportExit(JdbcCallRecord context, boolean wasCustomCall) {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        TransactionContext5 transactionContext = monitor.getCurrentTransaction() ;
        if(transactionContext != null)
          monitor.getExitCallMetrics().record(transactionContext.getBusinessTransaction(),(int) context.getIterationTime(),context.getComponentId(),TransactionExitPointType.JDBC,transactionContext.getRequestId(),wasCustomCall,true,false);
    }

    /**
     * Turns the exit call's properties into a map and stores the row-count and time text under one
     * key. A second call, such as from addIterationDetails and then endCall, overwrites that entry
     * rather than adding another.
     */
    private void appendDetails(JdbcCallRecord context, SnapshotExitCall exitCall) {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[1]).append(context.getRowCount()).append(" ");
        sb.append(strings[0]).append(context.getIterationTime()).append(strings[2]);
        Map props = NameValuePair.convertNameValuePairsToMap(exitCall.getProperties());
        props.put(strings[3], sb.toString());
        exitCall.setProperties(NameValuePair.convertMap(props));
    }

    /**
     * Nothing is logged when no calls are active or no transaction is current. When branchFlag is
     * set, only the first record's detail is appended.
     */
    public void logActiveCalls() {
        final boolean z = AgentFlags.branchFlag;
        if (activeRecords.size() > 0) {
            StringBuilder msg = new StringBuilder();
            TransactionContext5 currentContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
            if (currentContext != null) {
                msg.append(strings[6]).append(currentContext.getBusinessTransaction().getName()).append(strings[5]);
            } else {
                return;
            }
            for (JdbcCallRecord active : activeRecords.values()) {
                msg.append(strings[7]).append(active.getDetailString()).append(strings[4]);
                if (z) break;
            }
            logger.info(msg.toString());
        }
    }

    /**
     * Only a one-character input is XORed here, with 23. unscrambleString then applies its
     * five-position key.
     */
    private static char[] scrambleChars(String str) {
        char[] array = str.toCharArray();
        if (array.length == 1) {
            array[0] ^= 23;
        }
        return array;
    }

    /**
     * Works in place on the array. Index 3 gives 3 % 5 = 3 and is XORed with 8. The result is
     * interned.
     */
    private static String unscrambleString(char[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] ^= i % 5 == 0 ? 45 : i % 5 == 1 ? 74 : i % 5 == 2 ? 65 : i % 5 == 3 ? 8 : 23;
        }
        return new String(array).intern();
    }
}
