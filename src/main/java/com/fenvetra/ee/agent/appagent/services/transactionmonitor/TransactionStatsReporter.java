/*
 * Static initialization first sets the message fragments, the intervals and the queue capacity,
 * and then builds the single instance. Its constructor schedules two recurring tasks: a
 * MonitorTask every samplePeriodMs, and a StatsReportTask every reportIntervalMs, with the first
 * run aligned to a five-minute boundary. Records arrive through submit() as Object[] arrays and
 * are told apart by an identity check on the tag in slot 0. Exit calls that reach the configured
 * threshold are either added to the store under the lock or, on the traced path, written to the
 * trace log. flushStats() drains the store, stamps the data with the start of the period and sends
 * it to the controller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigDumpLogger;
import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallMapPool;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTSSEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CollectionRecycler;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.Formatter;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
  A singleton to process, aggregate, and report transaction statistics.
  Data is added to a queue via submit(), drained in batches and stored.  At regular
  intervals (specified by reportIntervalMs) the stored values are collected per key and sent to the controller.
  */
public class TransactionStatsReporter implements QueueTraceHandler
{
    private static final Logger log;
    /**
     * Message fragments picked by index. Indices 2 to 12 build the trace line, 0 and 1 bracket the
     * schedule log, and 13 to 24 serve the warnings, errors and debug output.
     */
    private static final String[] lookupStrings;

    /**
     * processRecord() compares the tag with ==, so a producer must put in slot 0 this exact
     * instance or another interned equal string.
     */
    public static final String mapKey;
    public static final String listKey;
    /**
     * 300000 ms is five minutes. This value is read only when the report task is scheduled, so
     * changing it later does not alter a task that is already running.
     */
    public static int reportIntervalMs;
    public static int samplePeriodMs;
    private static int queueCapacity;

    private BoundedStatsQueue<Object> queue;
    static TransactionStatsReporter instance;
    private ExitCallStatsStore store;
    /**
     * The largest number of queued records that one drainQueue() call will process; it is read
     * once at the start of each call.
     */
    public static volatile int batchSize;
    private ScheduledTask flushTask;
    private ScheduledTask snapshotTask;

    /**
     * Guards the store and lastTimestamp. Drains and records on the store take this lock, so a
     * flush never sees a half-written entry.
     */
    private final Object lock = new Object();

    /**
     * While this is true, submit() drops incoming records; records already queued are still
     * drained.
     */
    private static volatile boolean suspended;

    /**
     * The start of the period currently being collected. It is set at construction and replaced
     * inside each flush.
     */
    private long lastTimestamp;
    /**
     * Created on first use and then reset with each new SQL string, so one tokenizer serves every
     * normalization.
     */
    private SQLTokenizer sqlNormalizer;

    static {
        String[] strings = new String[25];
        mapKey = decodeString(stringToChars(""));
        listKey = decodeString(stringToChars(""));
        strings[0] = decodeString(stringToChars(""));
        strings[1] = decodeString(stringToChars(""));
        strings[2] = decodeString(stringToChars(""));
        strings[3] = decodeString(stringToChars(""));
        strings[4] = decodeString(stringToChars(""));
        strings[5] = decodeString(stringToChars(""));
        strings[6] = decodeString(stringToChars(""));
        strings[7] = decodeString(stringToChars(""));
        strings[8] = decodeString(stringToChars(""));
        strings[9] = decodeString(stringToChars(""));
        strings[10] = decodeString(stringToChars(""));
        strings[11] = decodeString(stringToChars(""));
        strings[12] = decodeString(stringToChars(""));
        strings[13] = decodeString(stringToChars(""));
        strings[14] = decodeString(stringToChars(""));
        strings[15] = decodeString(stringToChars(""));
        strings[16] = decodeString(stringToChars(""));
        strings[17] = decodeString(stringToChars(""));
        strings[18] = decodeString(stringToChars(""));
        strings[19] = decodeString(stringToChars(""));
        strings[20] = decodeString(stringToChars(""));
        strings[21] = decodeString(stringToChars(""));
        strings[22] = decodeString(stringToChars(""));
        strings[23] = decodeString(stringToChars(""));
        strings[24] = decodeString(stringToChars(""));
        lookupStrings = strings;
        log = Logger.getLogger(decodeString(stringToChars("")));
        reportIntervalMs = 300000;
        samplePeriodMs = 100;
        queueCapacity = 2048;
        // The instance is created after queueCapacity, samplePeriodMs and reportIntervalMs have
        // been assigned, because the constructor reads all three. batchSize is assigned afterwards
        // and is first read at drain time.
        instance = new TransactionStatsReporter();
        batchSize = 50;
        suspended = false;
    }

    private TransactionStatsReporter()
    {
        this.store = new ExitCallStatsStore();

        // Passing this as the QueueTraceHandler means traced items come back through
        // processTraced().
        queue = new BoundedStatsQueue<Object>(queueCapacity, new ConfigLogListener(log), this);
        // First run after one sample period (100 ms by default), then once every period.
        flushTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(new MonitorTask(this), samplePeriodMs, samplePeriodMs, AgentTimeUnit.MILLISECONDS);
        log.info(lookupStrings[22] + samplePeriodMs + lookupStrings[23]);

        scheduleSnapshots();
        lastTimestamp = Clock.now();
    }

    private void scheduleSnapshots()
    {
        int startMinute = Formatter.getMinute(Clock.now());
        // Example: at minute 17 the offset is 2, so the first delay is 300000 - 120000 = 180000
        // ms, which makes the first run near minute 20. The seconds within the current minute are
        // not subtracted.
        int fiveMinOffset = startMinute % 5;
        snapshotTask = AgentConfiguration.getScheduler().schedule(new StatsReportTask(this), reportIntervalMs - fiveMinOffset * 60 * 1000, reportIntervalMs, AgentTimeUnit.MILLISECONDS);
        // Logs the interval in whole minutes: 300000 / 60000 = 5.
        log.info(lookupStrings[0] + reportIntervalMs / 60000 + lookupStrings[1]);
    }

    public static void submit(Object[] fromData)
    {
        // Null arrays and records that arrive while suspended are dropped without being queued.
        if ((TransactionStatsReporter.suspended) || (fromData == null))
            return;
        instance.queue.offer(fromData);
    }

    public static void pause()
    {
        suspended = true;
    }

    public static void resume()
    {
        suspended = false;
    }

    /**
     * Sets suspended and then drains the store under the lock. The drained map is not sent, so any
     * statistics gathered so far in the period are discarded.
     */
    public static void flushAndPause()
    {
        boolean omit = AgentFlags.loopGuard;
        suspended = true;
        synchronized (instance.lock) {
            instance.store.drain();
        }
        if (AgentFlags.guardEnabled)
            AgentFlags.loopGuard = !omit;
    }

    public static void unpause()
    {
        suspended = false;
    }

    /**
     * With logs set to true, the given format is traced and exit calls go to the trace log instead
     * of the store. Record layouts are [mapKey, List of TransactionRecord, other, sql, proxy,
     * error maps] and [listKey, component, SnapshotExitCall[], component, SnapshotExitCall[],
     * ...].
     */
    private void processRecord(Object fromQueue, boolean logs, String enhancedMethodFormat)
    {
        boolean omit = AgentFlags.loopGuard;
        try {
            if ((logs) && (null != enhancedMethodFormat)) {
                log.trace(enhancedMethodFormat);
            }

            Object[] parts = (Object[])fromQueue;
            String type = (String)parts[0];
            if (type == mapKey)
            {
                List trList = (List)parts[1];
                // Every one of the four maps may be null and is skipped in that case. Map records
                // pass a null component, and that null is what allows SQL normalization later on.
                Map otherMap = (Map)parts[2];
                Map sqlMap = (Map)parts[3];
                Map proxyMap = (Map)parts[4];
                Map errorMap = (Map)parts[5];
                if (trList != null)
                {
                    for (Iterator it = trList.iterator(); it.hasNext(); )
                    {
                        reportTransactionCall((TransactionRecord)it.next(), null, logs);
                        if (omit)
                            break;
                    }
                }

                if (otherMap != null) reportExitCallMap(otherMap, null, logs);
                if (sqlMap != null) reportExitCallMap(sqlMap, null, logs);
                if (proxyMap != null) reportExitCallMap(proxyMap, null, logs);
                if (errorMap != null) reportExitCallMap(errorMap, null, logs);
                if (!omit)
                    return;
            }
            if (type == listKey)
            {
                int partLength = parts.length;
                String component;
                SnapshotExitCall[] calls;
                // Pairs are read from index 1 onward. A length-5 array gives i = 1 and 3. An even
                // length makes parts[i + 1] go out of range, and the catch below absorbs that.
                for (int i = 1; i < partLength; i += 2)
                {
                    component = (String)parts[i];
                    calls = (SnapshotExitCall[])parts[(i + 1)];
                    if (calls != null)
                    {
                        SnapshotExitCall[] callArray = calls; int callTotal = callArray.length; for (int k = 0; k < callTotal; k++) { SnapshotExitCall call = callArray[k];

                            reportExitCall(call, component, logs);
                            if (omit)
                                break;  } }
                    if (omit)
                        break;
                }
            }
        }
        catch (Throwable t)
        {
            // Every failure, including a ClassCastException from a malformed record, is logged
            // here, and the record is dropped so that draining continues.
            log.error(lookupStrings[21], t);
        }
    }

    /**
     * Outer keys map to inner maps of calls. Every call is reported, each inner map is offered for
     * recycling, and the outer map is offered last.
     */
    private void reportExitCallMap(Map<String, Map<String, SnapshotExitCall>> callMap, String component, boolean logs)
    {
        boolean omit = AgentFlags.loopGuard;
        for (String key : callMap.keySet()) {
            Map map = callMap.get(key);
            if (null != map) {
                Map m = map;
                for (Object item : m.values()) {
                    SnapshotExitCall call = (SnapshotExitCall)item;
                    reportExitCall(call, component, logs);
                    if (omit) {
                        break;
                    }
                }
            }
            pruneCallMap(map);
            if (omit) {
                break;
            }
        }
        pruneExitCallMaps(callMap);
    }

    private void pruneCallMap(Map<String, SnapshotExitCall> toPrune)
    {
        // A map goes to the recycler only when ExitCallMapPool allows it.
        if (ExitCallMapPool.canRecycle(toPrune))
            CollectionRecycler.recycle((ActiveRequestMap)(Object)toPrune);
    }

    private void pruneExitCallMaps(Map<String, Map<String, SnapshotExitCall>> toPrune)
    {
        if (ExitCallMapPool.canRecycleNested(toPrune))
            CollectionRecycler.recycle((ActiveRequestMap)(Object)toPrune);
    }

    /**
     * SQL exit types use sqlCallThresholdMs and every other type, including a null type, uses
     * callThresholdMs. A value equal to the threshold counts as reaching it.
     */
    private boolean exceedsThreshold(TransactionExitPointType exitType, int callDuration)
    {
        if ((exitType != null) && (AgentFlags.isSqlType(exitType)))
            return callDuration >= SnapshotConfig.sqlCallThresholdMs;
        return callDuration >= SnapshotConfig.callThresholdMs;
    }

    private void reportExitCall(SnapshotExitCall call, String component, boolean logs)
    {
        // The threshold is checked against the maximum time, not the average. With count 10, max
        // 600 and a threshold of 500, the call is kept even though its average is 100.
        if ((call.isCustomActivity()) || (!exceedsThreshold(call.getType(), call.getMaxTimeTakenInMs()))) {
            return;
        }
        String exitPointResolved = call.getToComponentId();
        String exitCallName = call.getDetailString();
        if (!StringUtils.isEmpty(exitCallName)) {
            // SQL text is normalized only when there is no component, the type is SQL, and either
            // the named property matches or SnapshotService.verbose is set.
            if ((component == null) && (call.getType() != null) && (AgentFlags.isSqlType(call.getType())) && ((call.containsProperty(lookupStrings[19], lookupStrings[20])) || (SnapshotService.verbose)))
            {
                exitCallName = normalizeSql(exitCallName);
            }
            int callCount = call.getCount();
            int callTimeTaken = call.getTimeTakenInMillis();
            int callMaxTime = call.getMaxTimeTakenInMs();
            int callMinTime = call.getMinTimeTakenInMs();
            // When no exit point name is given, the name comes from ConfigKeys.keyFor applied to
            // the call type.
            String exitPointName = call.getExitPointName() == null ? ConfigKeys.keyFor(call.getType(), call.getType()) : call.getExitPointName();
            if (!logs) {
                synchronized (lock) {
                    instance.store.record(exitPointResolved, exitPointName, component, callCount, callTimeTaken, callMaxTime, callMinTime, exitCallName);
                }
                if (!AgentFlags.loopGuard) {
                    return;
                }
            }

            int machineId = (int)TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getComponentID();

            // The average is integer division: 900 ms over 3 calls gives 300. A count of 0 throws
            // ArithmeticException, which the catch in processRecord() handles.
            traceCall(exitPointResolved, exitCallName, callCount, callTimeTaken, callMaxTime, callMinTime, callTimeTaken / callCount, exitPointName, machineId);
        }
    }

    /**
     * The tokenizer is constructed with the first string and is then reset on every call,
     * including that first one.
     */
    private String normalizeSql(String toClean)
    {
        if (sqlNormalizer == null) sqlNormalizer = new SQLTokenizer(toClean);
        sqlNormalizer.reset(toClean);
        return sqlNormalizer.getNormalizedSql();
    }

    /**
     * Each record counts as one call, and -1 for the maximum and minimum means those are not
     * tracked. Records already reported, or with an empty short name, are skipped; getName2()
     * falls back to getDetail().
     */
    private void reportTransactionCall(TransactionRecord trRecord, String component, boolean logs)
    {
        String exitPointName = trRecord.getName2() == null ? trRecord.getDetail() : trRecord.getName2();
        String exitPointResolved = trRecord.getResolvedName();
        String exitCallName = trRecord.getShortName();

        if ((!trRecord.isReported()) && (!StringUtils.isEmpty(exitCallName))) {
            if ((component == null) && (trRecord.getExitPointType() != null) && (AgentFlags.isSqlType(trRecord.getExitPointType())))
            {
                exitCallName = normalizeSql(exitCallName);
            }
            int callCount = 1;
            int callTimeTaken = trRecord.getDuration();
            int callMaxTime = -1;
            int callMinTime = -1;
            // The threshold is applied to the raw duration, after any SQL normalization has been
            // done.
            if (!exceedsThreshold(trRecord.getExitPointType(), callTimeTaken))
            {
                return;
            }
            if (!logs) {
                synchronized (lock) {
                    instance.store.record(exitPointName, exitPointResolved, component, callCount, callTimeTaken, callMaxTime, callMinTime, exitCallName);
                }
                if (!AgentFlags.loopGuard) {
                    return;
                }
            }
            int machineId = (int)TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getComponentID();
            traceCall(exitPointName, exitCallName, callCount, callTimeTaken, callMaxTime, callMinTime, callTimeTaken / callCount, exitPointResolved, machineId);
        }
    }

    private void drainQueue()
    {
        boolean omit = AgentFlags.loopGuard;
        int bSize = batchSize;
        // bSize is tested before poll(), so no record is taken off the queue once the budget is
        // spent. With a batch of 50 and 120 queued, 50 are processed now and 70 wait for later
        // runs.
        Object fromQueue; for (BoundedStatsQueue q = instance.queue; (bSize > 0) && ((fromQueue = q.poll()) != null); ) {
            processRecord(fromQueue, false, null);
            bSize--;
            if (omit) {
                break;
            }
        }
    }

    /**
     * The QueueTraceHandler callback: it runs the same processing with tracing on, so nothing from
     * this path is added to the store.
     */
    public void processTraced(Object fromData, String name)
    {
        processRecord(fromData, true, name);
    }

    /**
     * At both call sites the second argument receives the exit call name.
     */
    private void traceCall(String exitPointName, String appComponentName, int callCount, int timeTaken, int maxTime, int minTime, int avgTime, String exitPointResolved, int machineId)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("").append(lookupStrings[2])
                .append(appComponentName).append(lookupStrings[11])
                .append(exitPointResolved).append(lookupStrings[8])
                .append(timeTaken).append(lookupStrings[9])
                .append(maxTime).append(lookupStrings[6])
                .append(minTime).append(lookupStrings[3])
                .append(callCount).append(lookupStrings[10])
                .append(avgTime).append(lookupStrings[5])
                .append(machineId).append(lookupStrings[7])
                .append(exitPointName).append(lookupStrings[4]);
        log.trace(lookupStrings[12] + buf.toString() + "");
    }

    private void flushStats()
    {
        // The old start time is copied before the lock, and the store is drained and the timestamp
        // replaced together under it. Records that arrive after the drain therefore belong to the
        // next period.
        long saveTimestamp = this.lastTimestamp;
        Map statsMap = null;
        synchronized (lock) {
            statsMap = instance.store.drain();
            this.lastTimestamp = Clock.now();
        }
        SkewResult skew = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getSkewHandler().currentSkew();
        // When AgentFlags.loopGuard is false, a positive skew adds the offset and a negative skew
        // subtracts it.
        if (skew.active) {
            if (skew.positive)
                saveTimestamp += skew.offset;
            if ((AgentFlags.loopGuard) &&
                    (skew.positive)) saveTimestamp -= skew.offset;
            else if (!skew.positive)
                saveTimestamp -= skew.offset;
        }
        // Align the timestamp to the start of its five-minute bucket.
        int startMinute = Formatter.getMinute(saveTimestamp);
        // Example: minute 23 gives an offset of 3, so the timestamp is moved to minute 20.
        int fiveMinOffset = startMinute % 5;
        saveTimestamp = Formatter.withMinute(saveTimestamp, startMinute - fiveMinOffset);
        // An empty or null drain result sends nothing.
        if ((statsMap != null) && (!statsMap.isEmpty()))
            sendStats(statsMap, saveTimestamp);
    }

    /**
     * Builds a request for the controller's host, port and machine ID, collects each component's
     * top items for the timestamp, and sends them along with the node ID. Failures are logged and
     * never rethrown, so the stats for that period are not retried.
     */
    private void sendStats(Map<String, TopSummaryStatsProvider> statsMap, long timestamp)
    {
        boolean omit = AgentFlags.loopGuard;
        try {
            // The same listener is used both to create the request and to read the response.
            ConfigLogListener listener = new ConfigLogListener(log);

            ControllerRequest request = KernelServices.getInstance().createTopSummaryStatsRequest(listener, TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getControllerHost(), TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getControllerPort(), TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getMachineID());

            List tssList = new ArrayList();
            for (String component : statsMap.keySet()) {
                TopSummaryStatsProvider provider = statsMap.get(component);
                tssList.addAll(provider.getTopItems(timestamp));
                if (omit) {
                    break;
                }
            }
            if (log.isDebugEnabled()) {
                logTopSummary(tssList);
            }
            if (AgentDebugEventSender.hasTSSListeners)
            {
                AgentDebugEventSender.getInstance().onEvent(new AgentDebugTSSEvent(lookupStrings[14], tssList));
            }
            request.setTopSummaryStats(tssList);
            request.setNodeId(TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getNodeIDString());

            ControllerResponse rsp = request.send();
            // A failed send is logged and the method returns without reading the response.
            if (rsp.isFailed()) {
                log.warn(lookupStrings[18] + rsp.getErrorMessage());
                if (!omit)
                    return;
            }
            ControllerRequest response = KernelServices.getInstance().readResponse(rsp, listener);
            if (response.isConfigDumpRequested())
                ConfigDumpLogger.logRequestPair(lookupStrings[17], request, response);
            if (!response.isSuccess())
                log.warn(lookupStrings[13] + response.getErrorMessage());
        }
        catch (ControllerException e)
        {
            log.error(lookupStrings[16], e);
        }
        catch (Throwable e)
        {
            log.error(lookupStrings[15], e);
        }
    }

    /**
     * Writes a header line and then one debug line for each item.
     */
    private void logTopSummary(Collection<TopSummaryStatsItem> collection)
    {
        boolean omit = AgentFlags.loopGuard;
        log.debug(lookupStrings[24]);
        for (TopSummaryStatsItem item : collection) {
            log.debug(item.toString());
            if (omit)
                break;
        }
    }

    static boolean isSuspended()
    {
        return suspended;
    }

    /**
     * Package-level entry points that let other classes run the private batch drain on a given
     * instance.
     */
    static void drainQueueOf(TransactionStatsReporter instance)
    {
        instance.drainQueue();
    }

    static Logger getLog() {
        return log;
    }

    /**
     * Package-level entry point that runs the private flush on a given instance.
     */
    static void flushStatsOf(TransactionStatsReporter instance)
    {
        instance.flushStats();
    }


    /**
     * Only a one-character string has its character XORed with 'i'; any other length is returned
     * unchanged.
     */
    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 'i');
        }
        return chars;
    }

    /**
     * XORs each character in place with a key that cycles every five positions (72, 37, 33, 42,
     * 'i'), then interns the result. Interning is what allows mapKey and listKey to be compared
     * with ==. The input array is overwritten.
     */
    private static String decodeString(char[] charArray) {
        int i = 0;
        char[] c = charArray;
        for (int j = c.length; i < j; i++)
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 37);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 33);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 42);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 'i');
            }
        return new String(c).intern();
    }
}
