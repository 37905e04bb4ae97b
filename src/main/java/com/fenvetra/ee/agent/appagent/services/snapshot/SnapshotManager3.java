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

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    
    private final CallStackConfig callStack;
    private final ServiceContext kernel;
    private final SnapshotStore snapshotStore;
    private final ScheduledTask scheduledTask;
    private final MonitorSettings diagnosticGate;
    private final ActiveRequestMap<Long, SnapshotCollectionState> collectionPolicies;
    
    public SnapshotManager3(CallStackConfig callStack, ServiceContext agentKernel, EnvironmentInfo result) {
        final int counter = AgentFlags.counter;
        this.collectionPolicies = new ActiveRequestMap<Long, SnapshotCollectionState>();
        this.callStack = callStack;
        this.scheduledTask = result.schedule(new SnapshotTask(this), 60000L, 60000L, AgentTimeUnit.MILLISECONDS);
        this.snapshotStore = new SnapshotStore(callStack);
        this.kernel = agentKernel;
        this.diagnosticGate = RequestCounter.getDiagnostic();
        if (counter != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }
    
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
    
    public void setEnabled(final boolean enabled) {
        this.scheduledTask.setEnabled(enabled);
        final AgentConfiguration configuration = AgentConfiguration.getInstance();
        configuration.refresh();
    }
    
    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.DIAGNOSTIC_SESSION;
    }
    
    public void updateConfigurations(final BTConfigurations btConfigurations) {
        final int counter = AgentFlags.counter;
        for (final Long key : btConfigurations.getConfigurations().keySet()) {
            final SnapshotCollectionPolicy policy = btConfigurations.getConfigurations().get(key).getPolicy();
            if (policy.isCollectSnapshotOnSLAViolationEnabled()) {
                final int n = policy.getNumberOfSnapshotsToCollectOnSLAViolation() * policy.getOnSLAViolationSnapshotCollectionDurationInMinutes();
                final SnapshotCollectionState snapshotCollectionState = new SnapshotCollectionState(n, policy.getOnSLAViolationSnapshotCollectionDurationInMinutes(), policy.getAutomaticSlowVolumePercentageThreshold(), policy.getAutomaticErrorVolumePercentageThreshold());
                snapshotCollectionState.setCollectOutliersOnly(policy.isCollectOutliersOnlyOnSLAViolation());
                snapshotCollectionState.setSnapshotsToCollect(policy.getNumberOfSnapshotsToCollectOnSLAViolation());
                snapshotCollectionState.setMaxOutlierAttempts(policy.getMaxAttemptsForOutliersOnSLAViolation());
                if (SnapshotManager3.logger.isDebugEnabled()) {
                    SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[2]).append(key).append(STRINGS[4]).append(btConfigurations.getConfigurations().get(key)).append(STRINGS[5]).append(n).append(STRINGS[1]).append(STRINGS[3]).append(policy.getOnSLAViolationSnapshotCollectionDurationInMinutes()).append(STRINGS[1]).append(STRINGS[0]).append(policy.getAutomaticSlowVolumePercentageThreshold()).append("").append(STRINGS[6]).append(policy.getAutomaticErrorVolumePercentageThreshold()).append("")));
                }
                this.collectionPolicies.put(key, snapshotCollectionState);
            }
            if (counter != 0) {
                break;
            }
        }
    }
    
    public void sendFailureDiagnostics(final Map<Long, Map<Long, String[]>> map) {
        final int counter = AgentFlags.counter;
        if (!SnapshotService.profilingEnabled) {
            return;
        }
        for (final long longValue : map.keySet()) {
            final BusinessTransaction2 businessTransaction = TransactionMonitorService3.getTransactionMonitor().getBusinessTransaction(longValue);
            if (businessTransaction == null && counter == 0) {
                continue;
            }
            if (this.snapshotStore.isSessionActive(longValue) || this.snapshotStore.isSessionThrottled(longValue)) {
                SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[47]).append(longValue).append(STRINGS[50])));
                if (counter == 0) {
                    continue;
                }
            }
            final Map<Long, String[]> map2 = map.get(longValue);
            final StringBuilder sb = new StringBuilder();
            sb.append(STRINGS[49]);
            String entryPointName = null;
            for (final Long n : map2.keySet()) {
                sb.append(map2.get(n)[0]).append("");
                entryPointName = map2.get(n)[1];
                if (counter != 0) {
                    break;
                }
            }
            sb.append("");
            SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[48]).append(longValue).append("")));
            this.snapshotStore.startSession(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION, businessTransaction, sb.toString(), this.collectionPolicies.get(longValue), entryPointName);
            if (counter != 0) {
                return;
            }
        }
    }
    
    public SnapshotSettings getDecision(final TransactionContext5 transactionContext, final long n) {
        if (this.diagnosticGate.isFull()) {
            return SnapshotSettings.defaults;
        }
        final SnapshotGate gate = this.snapshotStore.getSnapshotGate(n);
        if (gate != null) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[35]).append(n)));
            }
            if (gate.canSnapshot() && this.diagnosticGate.tryAcquire(n)) {
                if (SnapshotManager3.logger.isDebugEnabled()) {
                    SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[37]).append(gate.getPolicy()).append(STRINGS[36]).append(gate.getCollectionState()).append("")));
                }
                gate.countSnapshot();
                return new SnapshotSettings(true, gate.getPolicy(), gate.getCollectionState(), gate, gate.getLabel());
            }
        }
        return SnapshotSettings.defaults;
    }
    
    private void checkSnapshots() {
        final int counter = AgentFlags.counter;
        if (SnapshotManager3.logger.isTraceEnabled()) {
            SnapshotManager3.logger.trace(STRINGS[14]);
        }
        if (this.snapshotStore.isSessionLimitReached()) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[12]).append(SnapshotService.retryCount).append(STRINGS[13])));
            }
            return;
        }
        final long current = Clock.now();
        for (final Long key : TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry().getIds()) {
            final long longValue = key;
            if (SnapshotManager3.logger.isTraceEnabled()) {
                SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[15]).append(longValue).append(STRINGS[11]).append(Formatter.formatTimestamp(current))));
            }
            if (this.snapshotStore.isSessionLimitReached()) {
                if (!SnapshotManager3.logger.isDebugEnabled()) {
                    return;
                }
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[12]).append(SnapshotService.retryCount).append(STRINGS[13])));
                if (counter == 0) {
                    return;
                }
            }
            final BusinessTransaction2 businessTransaction = TransactionMonitorService3.getTransactionMonitor().getBusinessTransaction(longValue);
            final MetricAggregator metrics = businessTransaction.getMetrics();
            final SnapshotCollectionState snapshotCollectionState = this.collectionPolicies.get(longValue);
            if (snapshotCollectionState != null) {
                final long totalRequests = metrics.getRequestCount();
                if (SnapshotManager3.logger.isTraceEnabled()) {
                    SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[10]).append(longValue).append(STRINGS[9]).append(totalRequests)));
                }
                if (!this.canCollectSnapshot(longValue, metrics) && counter == 0) {
                    continue;
                }
                boolean b2 = false;
                final String checkSlowPercentage = this.checkSlowPercentage(longValue, totalRequests, metrics, snapshotCollectionState.getSlowThreshold(), current);
                if (checkSlowPercentage != null) {
                    this.collectSlowSnapshot(longValue, checkSlowPercentage, businessTransaction, snapshotCollectionState);
                    b2 = true;
                }
                if (!b2) {
                    final String checkErrorPercentage = this.checkErrorPercentage(longValue, totalRequests, metrics, snapshotCollectionState.getErrorThreshold(), current);
                    if (checkErrorPercentage != null) {
                        this.collectErrorSnapshot(longValue, checkErrorPercentage, businessTransaction, snapshotCollectionState);
                    }
                }
            }
            if (counter != 0) {
                break;
            }
        }
    }
    
    private String checkSlowPercentage(final long n, final long n2, final MetricAggregator metricAggregator, final int n3, final long n4) {
        if (n2 == 0L || n3 == 0) {
            if (SnapshotManager3.logger.isTraceEnabled()) {
                SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[17]).append(n2).append(STRINGS[1]).append(STRINGS[16]).append(n3).append("")));
            }
            return null;
        }
        final long n5 = metricAggregator.getSlowCount() + metricAggregator.getVerySlowCount() + metricAggregator.getStallCount();
        if (n5 > n2) {
            SnapshotManager3.logger.warn(String.valueOf(new StringBuilder().append(STRINGS[22]).append(n5).append(STRINGS[1]).append(STRINGS[28]).append(n2).append(STRINGS[25])));
            return null;
        }
        final Float n6 = n5 / (float)n2 * 100.0f;
        if (SnapshotManager3.logger.isDebugEnabled()) {
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[20]).append(n).append("")));
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[21]).append(n2).append(STRINGS[31]).append(n5).append(STRINGS[1]).append(STRINGS[24]).append(n6.intValue()).append(STRINGS[1]).append(STRINGS[18]).append(n3).append("")));
        }
        if (n6.intValue() > n3) {
            SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[23]).append(n).append(STRINGS[19]).append(STRINGS[29]).append(n2).append(STRINGS[27]).append(n5).append("")));
            return String.valueOf(new StringBuilder().append(n6.intValue()).append(STRINGS[30]).append(n5).append("").append(n2).append(STRINGS[26]).append(Formatter.formatTimestamp(n4)).append(STRINGS[32]));
        }
        return null;
    }
    
    private String checkErrorPercentage(final long n, final long n2, final MetricAggregator metricAggregator, final int n3, final long n4) {
        if (n2 == 0L || n3 == 0) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[17]).append(n2).append(STRINGS[1]).append(STRINGS[39]).append(n3).append("")));
            }
            return null;
        }
        final long x = metricAggregator.getErrorCount();
        if (x > n2) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.warn(String.valueOf(new StringBuilder().append(STRINGS[43]).append(x).append(STRINGS[1]).append(STRINGS[28]).append(n2).append(STRINGS[25])));
            }
            return null;
        }
        final Float n5 = x / (float)n2 * 100.0f;
        if (SnapshotManager3.logger.isDebugEnabled()) {
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[20]).append(n).append("")));
            SnapshotManager3.logger.debug(String.valueOf(new StringBuilder().append(STRINGS[21]).append(n2).append("").append(STRINGS[41]).append(x).append("").append(STRINGS[42]).append(n5).append(STRINGS[46]).append(STRINGS[45]).append(n3).append("")));
        }
        if (n5.intValue() > n3) {
            SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[23]).append(n).append(STRINGS[38]).append(STRINGS[29]).append(n2).append(STRINGS[44]).append(x).append("")));
            return String.valueOf(new StringBuilder().append(n5.intValue()).append(STRINGS[30]).append(x).append("").append(n2).append(STRINGS[40]).append(Formatter.formatTimestamp(n4)).append(STRINGS[32]));
        }
        return null;
    }
    
    private boolean canCollectSnapshot(final long n, final MetricAggregator metricAggregator) {
        if (SnapshotManager3.logger.isTraceEnabled()) {
            SnapshotManager3.logger.trace(String.valueOf(new StringBuilder().append(STRINGS[53]).append(n).append("")));
        }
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
        if (this.snapshotStore.isSessionActive(n)) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(STRINGS[56]);
            }
            return false;
        }
        if (this.snapshotStore.isSessionThrottled(n)) {
            if (SnapshotManager3.logger.isDebugEnabled()) {
                SnapshotManager3.logger.debug(STRINGS[54]);
            }
            return false;
        }
        return true;
    }
    
    private void collectSlowSnapshot(final long n, final String s, final BusinessTransaction2 businessTransaction2, final SnapshotCollectionState snapshotCollectionState) {
        final String string = String.valueOf(new StringBuilder().append(STRINGS[8]).append(s));
        SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[7]).append(n).append("")));
        final long b = Clock.now();
        final String guid = this.newRequestId();
        DiagnosticSessionReporter.reportSlowSession(this.kernel, n, snapshotCollectionState, string, b, guid);
        this.snapshotStore.startSession(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, businessTransaction2, s, snapshotCollectionState, guid);
    }
    
    private void collectErrorSnapshot(final long n, final String s, final BusinessTransaction2 businessTransaction2, final SnapshotCollectionState snapshotCollectionState) {
        final String string = STRINGS[33] + s;
        final long b = Clock.now();
        final String guid = this.newRequestId();
        DiagnosticSessionReporter.reportErrorSession(this.kernel, n, snapshotCollectionState, string, b, guid);
        SnapshotManager3.logger.info(String.valueOf(new StringBuilder().append(STRINGS[34]).append(n).append("")));
        this.snapshotStore.startSession(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, businessTransaction2, s, snapshotCollectionState, guid);
    }
    
    private String newRequestId() {
        return IdGenerator.generate();
    }
    
    public String getSnapshotGuid(final long n) {
        final SnapshotGate gate = this.snapshotStore.getSnapshotGate(n);
        if (gate != null) {
            return gate.getLabel();
        }
        return null;
    }
    
     static SnapshotStore getSnapshotStore(final SnapshotManager3 snapshotManager3) {
        return snapshotManager3.snapshotStore;
    }
    
     static void runChecks(final SnapshotManager3 snapshotManager3) {
        snapshotManager3.checkSnapshots();
    }
    
     static Logger getLogger() {
        return SnapshotManager3.logger;
    }
    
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
        return new String(chars).intern();
    }
}
