/*
 * Lists read-only attributes for JMX. Every member is a getter, so a management client can view
 * these limits, switches and counters but cannot change them through this interface. Under
 * standard MBean naming, getX and isX expose an attribute X, so renaming a method renames the
 * attribute that clients see.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The management interface under which the transaction monitor's counters and settings are shown over JMX.
 */
public interface TransactionMonitorInfoProviderMBean {

    int getMaxDataGatherer();

    int getMaxDataLengthPerGatherer();

    int getMaxDataPointsPerGatherer();

    int getMaxPreparedStatementGlobalCacheSize();

    int getMinARTToCaptureBTCPU();

    int getHttpBackendResolutionFirstNSegments();

    int getHttpBackendResolutionLastNSegments();

    int getNumberOfInflightTransactions();

    int getMaxDiscoveredBackends();

    boolean isEnableEueCorrelationForPartialSnapshot();

    int getMaxLogMessagesPerSnapshot();

    boolean isCorrelationSplitDisabled();

    boolean isAxis2TransportCorrelationEnabled();

    boolean isIgnoreExitCallOnReEntry();

    boolean isPoolableHashMapEnabled();

    boolean isSaveAllExitCalls();

    int getMaxDeferredExitCallCount();

    boolean isEnableXmlIdentification();

    boolean isEnableJsonIdentification();

    boolean isGroupUnmonitoredBackends();

    long getDeleteOrphanedCRCsAfter();

    boolean isLocalOnlySQLCache();

    boolean isSpringIntegrationEntryPointDetectionEnabled();

    int getMaxMetricNameLength();

    boolean isNumMaxCorrelationHeaderSizeWarningsHit();

    int getMaxCorrelationHeaderSize();

    boolean isDevMode();

    int getCurrentServiceEndPoints();

    boolean isPercentileMetricsEnabled();

    int getTransactionLimit();

    /**
     * The only String attribute here; all the others are int, long or boolean.
     */
    String getInflightTransactionNames();
}
