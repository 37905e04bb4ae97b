/*
 * Creates and tracks cross-tier transaction state for plain-object entry points and the exit calls
 * they make. buildTransaction turns an incoming correlation header into a backend transaction
 * context, with parseExitPoints and registerExitPoints handling the upstream call chain.
 * getEntryPoint finds or creates a business transaction while keeping to the configured limit. For
 * outgoing calls, getCorrelationHeader stores a snapshot exit call in a per-thread holder,
 * setExitCallDetail may then overwrite its detail, and endExitCall adds the timing, clears the
 * holder and reports the call, so these run in that order on one thread. Most log texts and header
 * keys are taken by index from the decoded construct table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.proto.AgentIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChainBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfigManager;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Cleanable;
import com.fenvetra.ee.agent.util.ThreadCleanup;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.CompatList;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExitCallSupport
{
    private static final Logger LOG;
    /**
     * Flag that keeps the naming-disabled message to a single log line for the lifetime of the
     * class.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean namingDisabledLogged = new java.util.concurrent.atomic.AtomicBoolean();

    /** Backend names are not resolved while exit point naming is off: said once in the log. */
    public static void onNamingDisabled() {
        // compareAndSet succeeds for only one caller, so concurrent calls still log just once.
        if (namingDisabledLogged.compareAndSet(false, true)) {
            LOG.info("exit point naming is disabled: backends keep their default name");
        }
    }
    /**
     * Prefix placed in front of the reason text in the event that reportLimitExceeded sends.
     */
    public static final String alertKey;
    /**
     * 5 * 60 * 1000 = 300000 ms, so the event throttle lets a limit-exceeded event through at most
     * once every five minutes.
     */
    private static final int LIMIT_ALERT_INTERVAL_MILLIS = 5 * 60 * 1000;

    /**
     * Per-thread slot for the pending snapshot exit call. getCorrelationHeader fills it and
     * endExitCall empties it, and a later call on the same thread replaces the earlier one.
     */
    private static final ThreadLocalHolder<SnapshotExitCall> exitCall;
    /**
     * Decoded texts, looked up by fixed index as log message parts and as correlation header keys.
     */
    private static final String[] construct;

    static {
        // Every entry goes through toXorChars and then decode. The methods below refer to entries
        // by number, so the indexes must stay as they are.
        String[] strings = new String[36];
        alertKey = decode(toXorChars(""));
        strings[0] = decode(toXorChars(""));
        strings[1] = decode(toXorChars(""));
        strings[2] = decode(toXorChars(""));
        strings[3] = decode(toXorChars(""));
        strings[4] = decode(toXorChars(""));
        strings[5] = decode(toXorChars(""));
        strings[6] = decode(toXorChars(""));
        strings[7] = decode(toXorChars(""));
        strings[8] = decode(toXorChars(""));
        strings[9] = decode(toXorChars(""));
        strings[10] = decode(toXorChars(""));
        strings[11] = decode(toXorChars(""));
        strings[12] = decode(toXorChars(""));
        strings[13] = decode(toXorChars(""));
        strings[14] = decode(toXorChars(""));
        strings[15] = decode(toXorChars(""));
        strings[16] = decode(toXorChars(""));
        strings[17] = decode(toXorChars(""));
        strings[18] = decode(toXorChars(""));
        strings[19] = decode(toXorChars(""));
        strings[20] = decode(toXorChars(""));
        strings[21] = decode(toXorChars(""));
        strings[22] = decode(toXorChars(""));
        strings[23] = decode(toXorChars(""));
        strings[24] = decode(toXorChars(""));
        strings[25] = decode(toXorChars(""));
        strings[26] = decode(toXorChars(""));
        strings[27] = decode(toXorChars(""));
        strings[28] = decode(toXorChars(""));
        strings[29] = decode(toXorChars(""));
        strings[30] = decode(toXorChars(""));
        strings[31] = decode(toXorChars(""));
        strings[32] = decode(toXorChars(""));
        strings[33] = decode(toXorChars(""));
        strings[34] = decode(toXorChars(""));
        strings[35] = decode(toXorChars(""));
        construct = strings;
        LOG = Logger.getLogger(decode(toXorChars("")));
        exitCall = new ThreadLocalHolder<SnapshotExitCall>();
    }

    /**
     * Not instantiable; all members are static.
     */
    private ExitCallSupport() {
    }

    /**
     * Empties the exit-call slot for all threads. A ReflectionException2 is logged unless it is
     * marked suppressed, and it is not rethrown.
     */
    public static void clearExitCalls() {
        try {
            exitCall.clearAll();
        } catch(ReflectionException2 e) {
            if(!e.isSuppressed()) {
                LOG.warn(construct[30], e);
            }
        }
    }

    /**
     * Looks up a POJO-type business transaction by entry point name and returns null in two cases:
     * the transaction count limit is reached, or the entry point is excluded. The limit is checked
     * first, so an excluded name still causes limit warnings when the registry is full.
     */
    public static BusinessTransaction2 getEntryPoint(String entryPoint) {
        TransactionMonitor ctxt = TransactionMonitorService3.getTransactionMonitor();
        BusinessTransaction2 business_tx = ctxt.getTransactionRegistry().findEntryPoint(entryPoint, TransactionEntryPointType.POJO, null);

        if (business_tx == null) {
            // Discovered and candidate transactions count together: with a limit of 50, 30
            // discovered plus 20 candidates gives 50, which returns null and raises the limit
            // event.
            if(ctxt.getTransactionRegistry().getDiscoveredCount() + ctxt.getTransactionRegistry().getCandidateCount()
                    >= TransactionMonitorService3.getTransactionMonitor().businessTransactionLimit.get()) {
                // These warnings are written on every refused lookup. reportLimitExceeded repeats
                // them only when its throttle allows.
                LOG.warn(construct[4] + entryPoint + "");
                LOG.warn(construct[2] + TransactionMonitorService3.getTransactionMonitor().businessTransactionLimit.get() + construct[0]);
                reportLimitExceeded(entryPoint);
                return null;
            }

            if(ctxt.isTransactionExcluded(entryPoint, TransactionEntryPointType.POJO)){
                if (LOG.isDebugEnabled()) {
                    LOG.debug(construct[1] + entryPoint + construct[3] + TransactionEntryPointType.POJO + "");
                }
                return null;
            }

            // Creates the transaction, or returns an existing one, registered under this agent's
            // metrics tracker and component id.
            business_tx = ctxt.getTransactionRegistry().getOrCreateCustom(entryPoint, TransactionEntryPointType.POJO, BusinessTransactionType.POJO,
					TransactionMonitorService3.getTransactionMonitor().getMetricsTracker(), TransactionMonitorService3.getComponentId());
        }

        return business_tx;
    }

    /**
     * Builds a backend transaction context from the correlation header. It returns null when the
     * header marks the call as disabled, when the upstream chain exceeds the weight limit, when
     * the header lists no exit points, or when startBackendTransaction returns null.
     */
    public static TransactionContext5 buildTransaction(String entryPoint, boolean jmsCorrelation) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(construct[25] + entryPoint + construct[13] + jmsCorrelation);
        }

        // The header is parsed from the entryPoint argument itself, and every later field is read
        // from it using a key from construct.
        CorrelationHeader guid = new CorrelationHeader(entryPoint);
        // parseBoolean returns false for a missing value, so a header without this flag does not
        // disable tracking.
        boolean disabled = Boolean.parseBoolean(guid.get(construct[24]));

        if (disabled) {
            return null;
        }

        String xbiq = guid.get(construct[22]);
        String xtier = guid.get(construct[19]);
        String xsub = guid.get(construct[27]);
        String xord = guid.get(construct[16]);
        String xcl = guid.get(construct[14]);
        String xcorr = guid.get(construct[17]);

        // splitList delegates to StringUtils.splitToList. Each header value becomes a list that
        // the monitor reads by position.
        List<String> bizNames = splitList(xbiq);
        List<String> tierNames = splitList(xtier);
        List<String> subscriberIds = splitList(xsub);
        List<String> orderIds = splitList(xord);
        List<String> correlationIds = splitList(xcl);
        String exitCallTMtypes = guid.get(construct[15]);
        List<String> exitCallTMtypesStr = splitList(exitCallTMtypes);

        List<ExitPointDescriptor> upstreamExits = parseExitPoints(guid);

        // The weight check comes before any registration, so an oversized chain leaves the
        // registry untouched.
        if (TransactionDefinitionSet.exceedsWeightLimit(upstreamExits)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(construct[12] + CollectionUtils2.toDisplayString(upstreamExits));
            }
            return null;
        }

        String exitCalls = guid.get(construct[5]);
        List<String> exitPoints = splitList(exitCalls);
        // A header without exit-point entries does not start a transaction.
        if (exitPoints.size() == 0) {
            return null;
        }

        // For JMS correlation, if the last upstream type equals the JMS config key, a JMS
        // descriptor is appended. It is named after the last exit-point entry and carries this
        // agent's component id, which records the queue hop into this tier.
        if(jmsCorrelation)
        {
            String tmIds = guid.get(construct[8]);
            List<String> upstreamExitPointNames = splitList(tmIds);
            if (upstreamExitPointNames.size() > 0)
            {
                if(upstreamExitPointNames.get(upstreamExitPointNames.size()-1).equals(
                        ConfigKeys.keyFor(TransactionExitPointType.JMS, TransactionExitPointType.JMS)))
                {
                    upstreamExits.add(new ExitPointDescriptor(exitPoints.get(exitPoints.size()-1), TransactionMonitorService3.getComponentId(), TransactionExitPointType.JMS));
                }
            }
        }

        // Runs after the JMS append, so registerExitPoints inspects the final element of the
        // completed chain.
        registerExitPoints(upstreamExits);

        TransactionContext5 txCtxt = TransactionMonitorService3.getTransactionMonitor().startBackendTransaction(bizNames, tierNames,
                subscriberIds, orderIds, correlationIds, exitCallTMtypesStr, BusinessTransactionType.POJO,
                TransactionEntryPointType.POJO, upstreamExits);

        if (txCtxt == null) {
            return null;
        }

        // Only the exact lowercase text true marks the context as correlated. The other flags use
        // parseBoolean, which ignores case.
        if (xcorr != null && Boolean.TRUE.toString().equals(xcorr))
        {
            txCtxt.setCorrelated(true);
        }

        String extTxLvl = guid.get(construct[23]);
        boolean correlatedAgentRequestsCapture = Boolean.parseBoolean(guid.get(construct[28]));
        if(correlatedAgentRequestsCapture)
        {
            txCtxt.setCaptureRequested(true);
        }

        txCtxt.setOriginId(guid.get(construct[20]));
        txCtxt.setInterceptionLevel(extTxLvl);
        txCtxt.setEntryPoint(entryPoint);
        String timeFrameId = guid.get(construct[21]);
        // The time frame id is set only when the header carries one, so the context's own value is
        // kept otherwise.
        if(timeFrameId != null)
        {
           txCtxt.setTimeFrameId(timeFrameId);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(construct[26] + xbiq + "" + exitCallTMtypes + "");
            LOG.debug(construct[11] + CallChainBuilder.describe(upstreamExits));
            LOG.debug(construct[18] + extTxLvl +"");
            LOG.debug(construct[29] + txCtxt.getBusinessTransaction() + ']');
        }
        return txCtxt;
    }

    /**
     * Wraps the business transaction in a ChildTransaction marked as an async child. It copies the
     * start time, upstream correlation header, time frame, origin host and call attributes from
     * the exit-call context, which it also stores as the snippet.
     */
    public static TransactionContext5 newTransaction(ExitCallContext2 exitCallCtxt, BusinessTransaction2 businessTx)
    {
        ChildTransaction transactionRefreshTask = new ChildTransaction(businessTx);
        transactionRefreshTask.setAsyncChild(true);
        transactionRefreshTask.setStartTime(exitCallCtxt.getStartTime());
        transactionRefreshTask.setCorrelationHeader(exitCallCtxt.getUpstreamContext());
        transactionRefreshTask.setTimeFrameId(exitCallCtxt.getTimeFrameId());
        transactionRefreshTask.setOriginHost(exitCallCtxt.getOrigin());
        transactionRefreshTask.setSnippet(exitCallCtxt);
        transactionRefreshTask.setCallAttributes(exitCallCtxt.getCallAttributes());
        return transactionRefreshTask;
    }

    /**
     * Builds one descriptor per position across four parallel header lists. The count is the
     * smallest list size: sizes 3, 3, 2 and 3 give two descriptors, and extra entries in longer
     * lists are ignored.
     */
    public static List<ExitPointDescriptor> parseExitPoints(CorrelationHeader guid) {
        // The flag is read once. When it is nonzero, the loop stops after the first descriptor.
        final int ff = AgentFlags.mode;
        List<ExitPointDescriptor> exitPoints = new CompatList<ExitPointDescriptor>();
        List<String> tierNames = splitList(guid.get(construct[7]));
        List<String> correlationTypes = splitList(guid.get(construct[8]));
        List<String> outboundIds = splitList(guid.get(construct[6]));
        List<String> correlations = splitList(guid.get(construct[5]));

        int entries = Math.min(Math.min(tierNames.size(), correlations.size()),
                Math.min(correlationTypes.size(), outboundIds.size()));
        for (int count = 0; count < entries; count++) {
            String ppid = tierNames.get(count);
            String upstreamExitPointComponentID = correlations.get(count);
            // Converts the type text at this position into the exit point enum through ConfigKeys.
            TransactionExitPointType type = ConfigKeys.parseEnum(TransactionExitPointType.class, correlationTypes.get(count));
            String agentHost = outboundIds.get(count);
            ExitPointDescriptor epd = new ExitPointDescriptor(ppid, upstreamExitPointComponentID, type, agentHost);
            exitPoints.add(epd);
            if(ff != 0) {
                break;
            }
        }
        return exitPoints;
    }


    /**
     * Looks only at the last descriptor. If its component id contains the marker text, the id
     * portion extracted by AgentIdentity is parsed as a long and marked unresolved in the
     * exit-call registry. A null or empty list does nothing.
     */
    public static void registerExitPoints(List<ExitPointDescriptor> upstreamExits) {
        if (upstreamExits == null || upstreamExits.isEmpty()) {
            return;
        }
        ExitPointDescriptor last = upstreamExits.get(upstreamExits.size() - 1);
        if (last.getComponentId() != null && last.getComponentId().contains(construct[9])) {
            String id = AgentIdentity.extractId(last.getComponentId());
            long parsedId;
            // An id that does not parse as a number is skipped without logging.
            try {
                parsedId = Long.parseLong(id);
            } catch (NumberFormatException e) {
                // not a numeric id; nothing to track
                return;
            }
            TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getExitCallRegistry().markUnresolvedId(Long.valueOf(parsedId));
        }
    }

    private static List<String> splitList(String val) {
        return StringUtils.splitToList(val);
    }

    /**
     * Uses the context's current exit-call count as the sequence number. A snapshot exit call is
     * recorded and stored in the thread slot only when the context has a snapshot that is not
     * suppressed, and the header is built in every case.
     */
    public static String getCorrelationHeader(TransactionContext5 txCtxt, String exitPoint, TransactionExitPointType exitPointType) {
        int seq = txCtxt.getExitCallCount();

        String sidCounter;
        if(txCtxt.hasSnapshot() && !txCtxt.isSnapshotSuppressed()) {
            SnapshotExitCall sx = new SnapshotExitCall();
            String sid;
            if ((sid = txCtxt.getSnapshotId()) != null) {
                // The counter is the snapshot id followed by the count, so id abc with count 4
                // gives abc4. When the mode flag is nonzero, or when there is no snapshot id, the
                // counter is the count alone.
                sidCounter = sid + "" + seq;
                if(AgentFlags.mode != 0) {
                    sidCounter = String.valueOf(seq);
                }
                sx.setSnapshotSequenceCounter(sidCounter);
            } else {
                sidCounter = String.valueOf(seq);
                sx.setSnapshotSequenceCounter(sidCounter);
            }
            sx.setToComponentId(TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getComponentIDString());
            sx.setType(exitPointType);
            if (exitPoint != null) {
                sx.setDetailString(exitPoint);
            }
            // Recording and header building both lock txCtxt, so neither interleaves with other
            // code that synchronizes on the same context.
            synchronized(txCtxt) {
                TransactionMonitorService3.getTransactionMonitor().getSnapshotService().recordExitCall(txCtxt, sx);
            }
            // keep track of current snapshot for reporting individual of this exit call duration
            exitCall.set(sx);
        }

        String correlation;
        String sub = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getComponentIDString();
        synchronized(txCtxt)
        {
            // The header combines the context, the exit type, this agent's component id string and
            // the sequence number; false is passed as the last argument.
            correlation = TransactionDefinitionSet.buildHeader(txCtxt, exitPointType,sub, seq, false);
            if (LOG.isDebugEnabled()) {
                LOG.debug(construct[10] + correlation + "");
            }
        }
        return correlation;
    }

    /**
     * When the context has a snapshot, the pending exit call gets the time taken. If no detail was
     * set, the current thread's description is used instead, and then the thread slot is cleared.
     * The call is then reported whether or not a snapshot exists.
     */
    public static void endExitCall(TransactionContext5 txCtxt, int timeTaken, TransactionExitPointType exitPoint, boolean isSignificant)
    {
        if(txCtxt.hasSnapshot())
        {
            SnapshotExitCall sx = exitCall.get();
            if (sx != null)
            {

                if (StringUtils.isEmpty(sx.getDetailString()))
                {
                    sx.setDetailString(ThreadUtils.describe(Thread.currentThread()));
                }
                sx.setTimeTakenInMillis(timeTaken);

                // cleanup
                exitCall.remove();

            }
        }
        BusinessTransaction2 business_tx = txCtxt.getBusinessTransaction();
        // The report is made only when the context has a business transaction and that transaction
        // is active.
        if(business_tx != null && business_tx.isActive()) {
            business_tx.getExitCallReporter().reportExitCall(txCtxt, String.valueOf(TransactionMonitorService3.getComponentId()), exitPoint, txCtxt.getMetricContext(), txCtxt.getExitPoints(), true, timeTaken, false, false, null, isSignificant);
        }
    }

    /**
     * Overwrites the detail of this thread's pending exit call. It returns false when the text is
     * null or nothing is pending, so it takes effect only between getCorrelationHeader and
     * endExitCall on the same thread.
     */
    public static boolean setExitCallDetail(String sql)
    {
        if(sql == null)
        {
            return false;
        }
        SnapshotExitCall sx = exitCall.get();
        if(sx == null)
        {
            return false;
        }
        sx.setDetailString(sql);
        return true;
    }

    public static void reportLimitExceeded(String entryPoint)
    {
        TransactionMonitor ctxt = TransactionMonitorService3.getTransactionMonitor();
        // The throttle decides whether an agent event is due within the five-minute interval. When
        // it is not, nothing is reported or logged here.
        if(ctxt.getCommonServices().getEventThrottle().shouldReport(EventType.AGENT_EVENT, LIMIT_ALERT_INTERVAL_MILLIS))
        {
            // The reason text is assembled from decoded parts and the current limit. The event
            // text sent is alertKey, then the reason, then the map's string form, which holds the
            // entry point under one key.
            String reasonString = construct[33] + TransactionMonitorService3.getTransactionMonitor().businessTransactionLimit.get() + construct[35] + construct[32] + construct[31];
            Map<String, String> templateMap = new HashMap<String,String>(1);
            templateMap.put(construct[34], entryPoint);
            ctxt.getCommonServices().getEventThrottle().report(EventType.AGENT_EVENT, alertKey + reasonString + templateMap);
            LOG.warn(construct[4] + entryPoint + "");
            LOG.warn(construct[2] + TransactionMonitorService3.getTransactionMonitor().businessTransactionLimit.get()+ construct[0]);
        }
    }

    /**
     * Returns the current thread's pending exit call, or null when none is pending.
     */
    public static SnapshotExitCall getExitCall()
    {
        return exitCall.get();
    }

    /**
     * Hands the exit-call slot to ThreadCleanup for the given thread, which receives this class's
     * logger.
     */
    public static void cleanupThread(Thread t)
    {
        ThreadCleanup.cleanup(t, LOG, new Cleanable[] { exitCall });
    }

    /*
	 * Check configuration Manager to see if supplied TXContext contains a Business Transaction which is sampled.
	 */
    public static boolean markSampled(TransactionContext5 txContext)
    {
        // Stays false when there is no active monitor or no context. Otherwise it is true when the
        // monitor holds configs for this context.
        boolean sampled = false;
        TransactionConfigManager txCM = TransactionMonitorService3.getActiveMonitor();
        if(txCM != null && txContext != null)
        {
            sampled = txCM.hasConfigs(txContext);
        }
        txContext.setSampled(sampled);
        return sampled;
    }

    /**
     * Copies the active monitor's configs for the context's business transaction id onto the
     * exit-call context. Both the monitor and the business transaction must be present.
     */
    public static void bindTransaction(TransactionContext5 txCtxt, ExitCallContext2 exitCtxt)
    {
        exitCtxt.setConfigs(TransactionMonitorService3.getActiveMonitor().getConfigs(txCtxt.getBusinessTransaction().getId()));
    }

    /**
     * A one-character string is first XORed with 0x1b; longer strings pass through unchanged.
     * decode then changes the returned array in place.
     */
    private static char[] toXorChars(String s)
    {
        char[] c = s.toCharArray();
        if(c.length == 1) c[0] = (char)(c[0] ^ 0x1b);

        return c;
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(char[] chars)
    {
        // The key is chosen by index modulo 5, so index 7 uses the same key as index 2, which is
        // 70. The result is interned, so equal decoded texts share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
