/*
 * Adapts the public metric-and-event reporting API onto the kernel's IConfigService and
 * EventPublisher. The average, sum and observed calls prepend a fixed prefix to the metric name,
 * while reportMetric passes the name unchanged and turns its three type strings into enums with
 * ConfigKeys.parseEnum. Event calls forward to the matching EventPublisher overload, and
 * addSnapshotData attaches data to the current transaction of the transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigService;

import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.ConfigKeys;

import java.util.Map;
import java.util.Set;

public class MetricEventReporter implements IMetricAndEventReporter {
    /**
     * Built once by the static block, XORing each char with a key chosen by index mod 5; prepended
     * only in the three simple report methods.
     */
    private static final String prefix;
    private IConfigService metricSink;
    private EventPublisher eventPublisher;

    // Decode the metric name prefix
    static {
        char[] alphabet = "".toCharArray();


        for (int i1 = 0, bufferLength = alphabet.length, chunkLength = bufferLength; chunkLength > i1; i1++) {
            char toBeSwapped = alphabet[i1];
            switch (i1 % 5) {
                case 0:
                    toBeSwapped ^= 0x6c;
                    break;
                case 1:
                    toBeSwapped ^= 0x17;
                    break;
                case 2:
                    toBeSwapped ^= 0x21;
                    break;
                case 3:
                    toBeSwapped ^= 0x67;
                    break;
                default:
                    toBeSwapped ^= 0x5c;
                    break;
            }
            alphabet[i1] = toBeSwapped;
        }
        prefix = new String(alphabet).intern();
    }

    /**
     * LifeCycleManager builds one of these from its configService and eventPublisher, so metrics
     * and events go to the kernel's own reporters.
     */
    public MetricEventReporter(IConfigService metricSink,
                               EventPublisher eventPublisher) {
        this.metricSink = metricSink;
        this.eventPublisher = eventPublisher;
    }

    public void reportAverageMetric(String name, long value) {
        metricSink.reportAverage(prefix + name, value);
    }

    public void reportSumMetric(String name, long value) {
        metricSink.reportSum(prefix + name, value);
    }

    public void reportObservedMetric(String name, long value) {
        metricSink.reportObservation(prefix + name, value);
    }

    /**
     * Unlike the other metric methods, the name is recorded without the prefix; all three strings
     * are parsed to enum values before recording.
     */
    public void reportMetric(String name, long value, String aggregationType, String timeRollupType, String clusterRollupType) {
        MetricAggregatorType aggregatorType = ConfigKeys.parseEnum(MetricAggregatorType.class, aggregationType);
        MetricTimeRollupType rollupType = ConfigKeys.parseEnum(MetricTimeRollupType.class, timeRollupType);
        MetricClusterRollupType clusterType =
                ConfigKeys.parseEnum(MetricClusterRollupType.class, clusterRollupType);
        metricSink.recordMetric(name, value, aggregatorType, rollupType, clusterType);
    }

    public void publishErrorEvent(String eventName, Map<String, String> eventData, boolean dataHasValue) {
        eventPublisher.reportEvent(eventName, eventData, dataHasValue);
    }

    public void publishErrorEvent(String eventName, Map<String, String> eventData, String message, boolean causeAttached) {
        eventPublisher.reportEvent(eventName, eventData, message, causeAttached);
    }

    public void publishInfoEvent(String eventName, Map<String, String> eventData) {
        eventPublisher.reportEvent(eventName, eventData);
    }

    public void publishInfoEvent(String eventName, Map<String, String> eventData, String eventMessage) {
        eventPublisher.reportEvent(eventName, eventData, eventMessage);
    }

    /**
     * Severity and type arrive as strings and are parsed to NotificationSeverity and EventType
     * before forwarding.
     */
    public void publishEvent(String eventName, String eventSeverity, String eventType, Map<String, String> eventData) {
        NotificationSeverity severity = ConfigKeys.parseEnum(NotificationSeverity.class, eventSeverity);
        EventType type = ConfigKeys.parseEnum(EventType.class, eventType);
        eventPublisher.reportEvent(eventName, severity, type, eventData);
    }

    /**
     * Returns false when the thread has no current transaction. Otherwise data is added when the
     * transaction is active, or when scopes is anything but exactly {SNAPSHOTS}. Traces: inactive
     * with {SNAPSHOTS} gives false; inactive with {SNAPSHOTS, another} has size 2 and is added; an
     * empty set has size 0 and is added. The result is whatever addData returns.
     */
    public boolean addSnapshotData(String key, Object value, Set<DataScope> scopes) {
        TransactionContext5 context = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        boolean retval = false;
        if (context != null) {
            if (context.isActive() || scopes.size() != 1 || !scopes.contains(DataScope.SNAPSHOTS)) {
                retval = context.addData(key, value, scopes);

            }
        }
        return retval;
    }
}
