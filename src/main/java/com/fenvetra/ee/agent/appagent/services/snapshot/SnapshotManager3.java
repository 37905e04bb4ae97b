/*
 * Decides when diagnostic snapshot sessions start for business transactions, and whether a single
 * request should be snapshotted. Per-transaction collection settings arrive through
 * updateConfigurations and are kept in collectionPolicies, keyed by transaction id. A task
 * scheduled once a minute reaches checkSnapshots through runChecks. That method compares each
 * transaction's slow and error percentages with its stored thresholds and starts a session in the
 * SnapshotStore when one is exceeded. sendFailureDiagnostics starts failure sessions directly from
 * reported failures. getDecision is asked per request and combines the store's gate for the
 * transaction with the shared MonitorSettings limit.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.Formatter;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * Holds no per-request state of its own; session state lives in the SnapshotStore, and the only
 * mutable map here is the per-transaction collection settings.
 */
public class SnapshotManager3 implements SnapshotListener {
    // Obfuscated string constants, decoded when the class is loaded
    private static final String[] STRINGS = {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * Exposed through the static getLogger so other code in the package can log under the same
     * category.
     */
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    
    /**
     * Used only to build the SnapshotStore in the scheduling constructor; it stays null when the
     * store is supplied directly.
     */
    private final CallStackConfig callStack;
    /**
     * Passed to DiagnosticSessionReporter whenever a slow or error session is reported; it is null
     * on instances built with the second constructor.
     */
    private final ServiceContext kernel;
    private final SnapshotStore snapshotStore;
    /**
     * Handle to the periodic check; setEnabled calls through it, so that method needs an instance
     * built with the scheduling constructor.
     */
    private final ScheduledTask scheduledTask;
    /**
     * Shared limit taken from RequestCounter; getDecision reads isFull first and then takes a slot
     * with tryAcquire for each request it approves.
     */
    private final MonitorSettings diagnosticGate;
    /**
     * Maps a transaction id to its SLA-violation collection state; updateConfigurations writes it,
     * while checkSnapshots and sendFailureDiagnostics read it. Nothing in this class removes
     * entries, so a later configuration only replaces an id's entry.
     */
    private final ActiveRequestMap<Long, SnapshotCollectionState> collectionPolicies;
    
    /**
     * Schedules SnapshotTask with both the initial delay and the period set to 60000 ms, so the
     * first check runs one minute after construction and then once every minute.
     */
    public SnapshotManager3(CallStackConfig callStack, ServiceContext agentKernel, EnvironmentInfo scheduler) {
        final int counter = AgentFlags.counter;
        this.collectionPolicies = new ActiveRequestMap<Long, SnapshotCollectionState>();
        this.callStack = callStack;
        this.scheduledTask = scheduler.schedule(new SnapshotTask(this), 60000L, 60000L, AgentTimeUnit.MILLISECONDS);
        this.snapshotStore = new SnapshotStore(callStack);
        this.kernel = agentKernel;
        this.diagnosticGate = RequestCounter.getDiagnostic();
        if (counter != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }
    
    /**
     * Builds an instance with a caller-supplied store and gate and with no scheduler, kernel or
     * call-stack config, so no periodic checks run on it.
     */
    public SnapshotManager3(SnapshotStore snapshotStore, MonitorSettings diagnosticGate) {
        int counter = AgentFlags.counter;
        this.collectionPolicies = new ActiveRequestMap<Long, SnapshotCollectionState>();
        this.callStack = null;
        this.scheduledTask = null;
        this.snapshotStore = snapshotStore;
        this.kernel = null;
        this.diagnosticGate = diagnosticGate;
        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.counter = counter;
        }
    }
    
    /**
     * Turns the periodic check on or off, then asks the AgentConfiguration singleton to refresh.
     */
    public void setEnabled(final boolean enabled) {
        this.scheduledTask.setEnabled(enabled);
        final AgentConfiguration configuration = AgentConfiguration.getInstance();
        configuration.refresh();
    }
    
    /**
     * Returns DIAGNOSTIC_SESSION on every call.
     */
    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.DIAGNOSTIC_SESSION;
    }
    
    /**
     * Only configurations whose policy enables collection on SLA violation create or replace an
     * entry. A configuration with that switch off leaves any earlier entry for its id in place.
     */
    public void updateConfigurations(final BTConfigurations btConfigurations) {
        final int counter = AgentFlags.counter;
        for (final Long key : btConfigurations.getConfigurations().keySet()) {
            final SnapshotCollectionPolicy policy = btConfigurations.getConfigurations().get(key).getPolicy();
            if (policy.isCollectSnapshotOnSLAViolationEnabled()) {
                // The total budget is the per-run snapshot count multiplied by the duration in
                // minutes; for example, 5 snapshots over 10 minutes gives 50.
                final int totalSnapshots = policy.getNumberOfSnapshotsToCollectOnSLAViolation() * policy.getOnSLAViolationSnapshotCollectionDurationInMinutes();
                final SnapshotCollectionState snapshotCollectionState = new SnapshotCollectionState(totalSnapshots, policy.getOnSLAViolationSnapshotCollectionDurationInMinutes(), policy.getAutomaticSlowVolumePercentageThreshold(), policy.getAutomaticErrorVolumePercentageThreshold());
                snapshotCollectionState.setCollectOutliersOnly(policy.isCollectOutliersOnlyOnSLAViolation());
                // The per-run count is stored on its own as well, next to the total budget
                // computed above.
                snapshotCollectionState.setSnapshotsToCollect(policy.getNumberOfSnapshotsToCollectOnSLAViolation());
                snapshotCollectionState.setMaxOutlierAttempts(policy.getMaxAttemptsForOutliersOnSLAViolation());
                if (SnapshotManager3.logger.isDebugEnabled()) {
                    SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[2]).append(key).append(STRINGS[4]).append(btConfigurations.getConfigurations().get(key)).append(STRINGS[5]).append(totalSnapshots).append(STRINGS[1]).append(STRINGS[3]).append(policy.getOnSLAViolationSnapshotCollectionDurationInMinutes()).append(STRINGS[1]).append(STRINGS[0]).append(policy.getAutomaticSlowVolumePercentageThreshold()).append("").append(STRINGS[6]).append(policy.getAutomaticErrorVolumePercentageThreshold()).append("")));
                }
                this.collectionPolicies.put(key, snapshotCollectionState);
            }
            if (counter != 0) {
                break;
            }
        }
    }
    
    /**
     * The argument maps a transaction id to its failures, and each failure is a String array whose
     * element 0 is added to the description and element 1 is taken as the entry point name.
     * Nothing happens while SnapshotService.profilingEnabled is false.
     */
    public void sendFailureDiagnostics(final Map<Long, Map<Long, String[]>> map) {
        final int counter = AgentFlags.counter;
        if (!SnapshotService.profilingEnabled) {
            return;
        }
        for (final long btId : map.keySet()) {
            final BusinessTransaction2 businessTransaction = TransactionMonitorService3.getTransactionMonitor().getBusinessTransaction(btId);
            // Ids the transaction monitor does not return a transaction for are skipped.
            if (businessTransaction == null && counter == 0) {
                continue;
            }
            // A running or throttled session for this transaction blocks a new one; the skip is
            // logged at info level.
            if (this.snapshotStore.isSessionActive(btId) || this.snapshotStore.isSessionThrottled(btId)) {
                SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[47]).append(btId).append(STRINGS[50])));
                if (counter == 0) {
                    continue;
                }
            }
            final Map<Long, String[]> failures = map.get(btId);
            final StringBuilder sb = new StringBuilder();
            sb.append(STRINGS[49]);
            String entryPointName = null;
            // Appends element 0 of each failure. entryPointName keeps element 1 of the last
            // failure the map's iteration order yields, so with several failures only one name is
            // passed on.
            for (final Long key : failures.keySet()) {
                sb.append(failures.get(key)[0]).append("");
                entryPointName = failures.get(key)[1];
                if (counter != 0) {
                    break;
                }
            }
            sb.append("");
            SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[48]).append(btId).append("")));
            // The collection state comes from collectionPolicies and is null when no SLA-violation
            // settings were stored for this id. Here the fifth argument is the entry point name,
            // where the slow and error paths pass a generated id.
            this.snapshotStore.startSession(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION, businessTransaction, sb.toString(), this.collectionPolicies.get(btId), entryPointName);
            if (counter != 0) {
                return;
            }
        }
    }
    
    /**
     * Returns the shared defaults when the global limit is full, when the store has no gate for
     * the transaction, or when the gate or the limit refuses. Otherwise it returns settings that
     * ask for a snapshot under the gate's policy and collection state.
     */
    public SnapshotSettings getDecision(final TransactionContext5 transactionContext, final long btId) {
        if (this.diagnosticGate.isFull()) {
            return SnapshotSettings.defaults;
        }
        final SnapshotGate gate = this.snapshotStore.getSnapshotGate(btId);
        if (gate != null) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[35]).append(btId)));
            }
            // canSnapshot is evaluated first, so a slot in the shared limit is only taken when the
            // gate itself would allow a snapshot.
            if (gate.canSnapshot() && this.diagnosticGate.tryAcquire(btId)) {
                if (SnapshotManager3.logger.isDebugEnabled()) {
                    SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[37]).append(gate.getPolicy()).append(STRINGS[36]).append(gate.getCollectionState()).append("")));
                }
                // The gate counts the snapshot only after the shared slot was acquired, so both
                // counters move together.
                gate.countSnapshot();
                return new SnapshotSettings(true, gate.getPolicy(), gate.getCollectionState(), gate, gate.getLabel());
            }
        }
        return SnapshotSettings.defaults;
    }
    
    /**
     * Runs on the scheduled task. Every transaction in one pass shares a single timestamp, and a
     * pass starts at most one session per transaction, because the error check runs only when the
     * slow check started nothing.
     */
    private void checkSnapshots() {
        final int counter = AgentFlags.counter;
        if (SnapshotManager3.logger.isTraceEnabled()) {
            SnapshotManager3.logger.trace(STRINGS[14]);
        }
        // Stops the whole pass at once when the store already holds its maximum number of
        // sessions.
        if (this.snapshotStore.isSessionLimitReached()) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[12]).append(SnapshotService.retryCount).append(STRINGS[13])));
            }
            return;
        }
        final long current = Clock.now();
        for (final Long key : TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getIds()) {
            final long btId = key;
            if (SnapshotManager3.logger.isTraceEnabled()) {
                SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[15]).append(btId).append(STRINGS[11]).append(Formatter.formatTimestamp(current))));
            }
            // Checked again for each transaction, because sessions started earlier in the same
            // pass can reach the limit. It returns directly when debug logging is off; otherwise
            // it logs the limit first.
            if (this.snapshotStore.isSessionLimitReached()) {
                if (!SnapshotManager3.logger.isDebugEnabled()) {
                    return;
                }
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[12]).append(SnapshotService.retryCount).append(STRINGS[13])));
                if (counter == 0) {
                    return;
                }
            }
            final BusinessTransaction2 businessTransaction = TransactionMonitorService3.getTransactionMonitor().getBusinessTransaction(btId);
            final MetricAggregator metrics = businessTransaction.getMetrics();
            // Transactions without stored SLA-violation settings are never evaluated.
            final SnapshotCollectionState snapshotCollectionState = this.collectionPolicies.get(btId);
            if (snapshotCollectionState != null) {
                final long totalRequests = metrics.getRequestCount();
                if (SnapshotManager3.logger.isTraceEnabled()) {
                    SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[10]).append(btId).append(STRINGS[9]).append(totalRequests)));
                }
                // Skips transactions without request thresholds, with too little load, or with an
                // active or throttled session.
                if (!this.canCollectSnapshot(btId, metrics) && counter == 0) {
                    continue;
                }
                boolean slowCollected = false;
                // Slow requests take priority: a transaction over both thresholds gets only a slow
                // session in this pass.
                final String checkSlowPercentage = this.checkSlowPercentage(btId, totalRequests, metrics, snapshotCollectionState.getSlowThreshold(), current);
                if (checkSlowPercentage != null) {
                    this.collectSlowSnapshot(btId, checkSlowPercentage, businessTransaction, snapshotCollectionState);
                    slowCollected = true;
                }
                if (!slowCollected) {
                    final String checkErrorPercentage = this.checkErrorPercentage(btId, totalRequests, metrics, snapshotCollectionState.getErrorThreshold(), current);
                    if (checkErrorPercentage != null) {
                        this.collectErrorSnapshot(btId, checkErrorPercentage, businessTransaction, snapshotCollectionState);
                    }
                }
            }
            if (counter != 0) {
                break;
            }
        }
    }
    
    /**
     * Returns null when there are no requests, when the threshold is 0, or when the counts are
     * inconsistent. Otherwise it returns a reason string made of the percentage, the counts and
     * the formatted time once the threshold is exceeded.
     */
    private String checkSlowPercentage(final long btId, final long totalRequests, final MetricAggregator metricAggregator, final int slowThreshold, final long current) {
        if (totalRequests == 0L || slowThreshold == 0) {
            if (SnapshotManager3.logger.isTraceEnabled()) {
                SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[17]).append(totalRequests).append(STRINGS[1]).append(STRINGS[16]).append(slowThreshold).append("")));
            }
            return null;
        }
        // Slow, very slow and stalled requests all count as slow.
        final long slowCount = metricAggregator.getSlowCount() + metricAggregator.getVerySlowCount() + metricAggregator.getStallCount();
        // A slow count above the request total cannot form a valid percentage, so it is logged as
        // a warning and no session starts.
        if (slowCount > totalRequests) {
            SnapshotManager3.logger.warn(String.valueOf(new StringBuilder().append(STRINGS[22]).append(slowCount).append(STRINGS[1]).append(STRINGS[28]).append(totalRequests).append(STRINGS[25])));
            return null;
        }
        // The percentage is truncated by intValue and must be strictly above the threshold. For
        // example, 45 slow out of 200 requests gives 22.5, which becomes 22; that starts a session
        // at threshold 20 but not at 22.
        final Float slowPercentage = slowCount / (float)totalRequests * 100.0f;
        if (SnapshotManager3.logger.isDebugEnabled()) {
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[20]).append(btId).append("")));
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[21]).append(totalRequests).append(STRINGS[31]).append(slowCount).append(STRINGS[1]).append(STRINGS[24]).append(slowPercentage.intValue()).append(STRINGS[1]).append(STRINGS[18]).append(slowThreshold).append("")));
        }
        if (slowPercentage.intValue() > slowThreshold) {
            SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[23]).append(btId).append(STRINGS[19]).append(STRINGS[29]).append(totalRequests).append(STRINGS[27]).append(slowCount).append("")));
            return String.valueOf(new StringBuilder().append(slowPercentage.intValue()).append(STRINGS[30]).append(slowCount).append("").append(totalRequests).append(STRINGS[26]).append(Formatter.formatTimestamp(current)).append(STRINGS[32]));
        }
        return null;
    }
    
    /**
     * Mirrors the slow check using only the error count. Here the warning for an error count above
     * the total is written only while debug logging is enabled.
     */
    private String checkErrorPercentage(final long btId, final long totalRequests, final MetricAggregator metricAggregator, final int errorThreshold, final long current) {
        if (totalRequests == 0L || errorThreshold == 0) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[17]).append(totalRequests).append(STRINGS[1]).append(STRINGS[39]).append(errorThreshold).append("")));
            }
            return null;
        }
        final long errorCount = metricAggregator.getErrorCount();
        if (errorCount > totalRequests) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.warn(String.valueOf(new StringBuilder().append(STRINGS[43]).append(errorCount).append(STRINGS[1]).append(STRINGS[28]).append(totalRequests).append(STRINGS[25])));
            }
            return null;
        }
        // With 3 errors in 150 requests the percentage is 2.0, which truncates to 2; a threshold
        // of 2 is then not exceeded and null is returned.
        final Float errorPercentage = errorCount / (float)totalRequests * 100.0f;
        if (SnapshotManager3.logger.isDebugEnabled()) {
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[20]).append(btId).append("")));
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[21]).append(totalRequests).append("").append(STRINGS[41]).append(errorCount).append("").append(STRINGS[42]).append(errorPercentage).append(STRINGS[46]).append(STRINGS[45]).append(errorThreshold).append("")));
        }
        if (errorPercentage.intValue() > errorThreshold) {
            SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[23]).append(btId).append(STRINGS[38]).append(STRINGS[29]).append(totalRequests).append(STRINGS[44]).append(errorCount).append("")));
            return String.valueOf(new StringBuilder().append(errorPercentage.intValue()).append(STRINGS[30]).append(errorCount).append("").append(totalRequests).append(STRINGS[40]).append(Formatter.formatTimestamp(current)).append(STRINGS[32]));
        }
        return null;
    }
    
    /**
     * Applies four checks in order: request thresholds present, request count at least the
     * monitor's minimum load, no active session, and no throttling. The first one that fails
     * returns false.
     */
    private boolean canCollectSnapshot(final long btId, final MetricAggregator metricAggregator) {
        if (SnapshotManager3.logger.isTraceEnabled()) {
            SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[53]).append(btId).append("")));
        }
        // Without request thresholds the slow and very slow counts have nothing to be measured
        // against, so the transaction is not evaluated.
        if (metricAggregator.getRequestThresholds() == null) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(STRINGS[51]);
            }
            return false;
        }
        if (metricAggregator.getRequestCount() < TransactionMonitorService3.getTransactionMonitor().getMinLoadForDiagnosticSessionEvaluation()) {
            if (SnapshotManager3.logger.isTraceEnabled()) {
                SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[52]).append(metricAggregator.getRequestCount()).append(STRINGS[1]).append(STRINGS[55]).append(TransactionMonitorService3.getTransactionMonitor().getMinLoadForDiagnosticSessionEvaluation()).append("")));
            }
            return false;
        }
        if (this.snapshotStore.isSessionActive(btId)) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(STRINGS[56]);
            }
            return false;
        }
        if (this.snapshotStore.isSessionThrottled(btId)) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(STRINGS[54]);
            }
            return false;
        }
        return true;
    }
    
    /**
     * A new id and timestamp are created once and passed both to the reporter and to startSession,
     * so the reported event and the session carry the same id. The reporter gets the reason with a
     * prefix, while the session gets the bare reason.
     */
    private void collectSlowSnapshot(final long btId, final String reason, final BusinessTransaction2 businessTransaction, final SnapshotCollectionState snapshotCollectionState) {
        final String message = String.valueOf(new StringBuilder().append(STRINGS[8]).append(reason));
        SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[7]).append(btId).append("")));
        final long now = Clock.now();
        final String guid = this.newRequestId();
        DiagnosticSessionReporter.reportSlowSession(this.kernel, btId, snapshotCollectionState, message, now, guid);
        this.snapshotStore.startSession(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, businessTransaction, reason, snapshotCollectionState, guid);
    }
    
    /**
     * Same sequence as the slow case under ERROR_DIAGNOSTIC_SESSION; the info log is written
     * between the report and the session start.
     */
    private void collectErrorSnapshot(final long btId, final String reason, final BusinessTransaction2 businessTransaction, final SnapshotCollectionState snapshotCollectionState) {
        final String message = STRINGS[33] + reason;
        final long now = Clock.now();
        final String guid = this.newRequestId();
        DiagnosticSessionReporter.reportErrorSession(this.kernel, btId, snapshotCollectionState, message, now, guid);
        SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[34]).append(btId).append("")));
        this.snapshotStore.startSession(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, businessTransaction, reason, snapshotCollectionState, guid);
    }
    
    /**
     * Each call yields a new id from IdGenerator, one per started slow or error session.
     */
    private String newRequestId() {
        return IdGenerator.generate();
    }
    
    /**
     * Returns the label of the store's current gate for the transaction, or null when it has no
     * gate.
     */
    public String getSnapshotGuid(final long btId) {
        final SnapshotGate gate = this.snapshotStore.getSnapshotGate(btId);
        if (gate != null) {
            return gate.getLabel();
        }
        return null;
    }
    
     /**
      * Static accessors let other classes in the package reach this instance's store, run a check
      * pass, or use the shared logger.
      */
     static SnapshotStore getSnapshotStore(final SnapshotManager3 snapshotManager3) {
        return snapshotManager3.snapshotStore;
    }
    
     static void runChecks(final SnapshotManager3 snapshotManager3) {
        snapshotManager3.checkSnapshots();
    }
    
     static Logger getLogger() {
        return SnapshotManager3.logger;
    }
    
    /**
     * Copies the string into a new char array; a one-character input has that character XORed with
     * 'x', and longer inputs are returned unchanged.
     */
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= 'x';
        }
        return charArray;
    }

    // XORs each character with a key that cycles over five values
    private static String decodeString(final char[] chars) {
        final int length = chars.length;
        for (int i = 0; i < length; ++i) {
            final char c = chars[i];
            int key;
            // Position i uses key number i % 5, so positions 0, 5, 10 and so on share the first
            // key. The array passed in is overwritten in place.
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // The result is interned, so equal decoded values share one String instance.
        return new String(chars).intern();
    }
}
