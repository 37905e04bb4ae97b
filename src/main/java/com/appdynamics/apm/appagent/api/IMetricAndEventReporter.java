/*
 * The reporting contract application code calls. Numeric metrics are aggregated by average, sum,
 * observed value, or explicitly named rollup types. Events carry string data at info, error or a
 * given severity. Data can also be attached to the current transaction's snapshots. ExampleApp,
 * for instance, names its metric "Example|work rounds".
 */
package com.appdynamics.apm.appagent.api;

import java.util.Map;
import java.util.Set;

/**
 * Custom metrics and events reported from application code, and data added to the current transaction.
 */
public interface IMetricAndEventReporter {

    void reportAverageMetric(String name, long value);

    void reportSumMetric(String name, long value);

    void reportObservedMetric(String name, long value);

    /**
     * Aggregation, time rollup and cluster rollup types are passed as strings, not enums.
     */
    void reportMetric(String name, long value, String aggregationType, String timeRollupType, String clusterRollupType);

    void publishErrorEvent(String eventName, Map<String, String> eventData, boolean dataHasValue);

    void publishErrorEvent(String eventName, Map<String, String> eventData, String message, boolean causeAttached);

    void publishInfoEvent(String eventName, Map<String, String> eventData);

    void publishInfoEvent(String eventName, Map<String, String> eventData, String eventMessage);

    void publishEvent(String eventName, String eventSeverity, String eventType, Map<String, String> eventData);

    /**
     * The scope set selects where the data goes, from the DataScope constants.
     */
    boolean addSnapshotData(String key, Object value, Set<DataScope> scopes);
}
