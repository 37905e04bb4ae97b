/*
 * Exposes transaction-monitor settings and activity counters through an MBean interface. Nearly
 * every getter forwards to the TransactionMonitor given at construction. The class itself keeps
 * the started and continuing totals and optional per-transaction counts. Callers raise the totals
 * through the increment methods, and in detail mode incrementTranCount records one count per
 * transaction name in a concurrent map that is created on first use. getCountsByTransaction and
 * getInflightTransactionNames render this data as newline-separated text, and resetCounts or
 * switching detail mode off empties the map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.KernelSpiBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * @see TransactionMonitorInfoProviderMBean
 */
public class TransactionMonitorInfoProvider extends KernelSpiBase implements TransactionMonitorInfoProviderMBean, MonitorInfoSource
{
    /**
     * Running total raised by incrementNumberOfStartedTransactions and zeroed by resetCounts. It
     * is volatile so that readers on other threads see the latest write.
     */
    private volatile int numStartedTransactions;
    private volatile int numContinuingTransactions;
    /**
     * Gates both incrementTranCount and getCountsByTransaction. Switching it off clears the
     * per-transaction map.
     */
    private volatile boolean detailMode;
    /**
     * Stays null until incrementTranCount first runs in detail mode. It is volatile because it is
     * created with double-checked locking and then read without the lock.
     */
    private volatile ConcurrentMap<String, BatchCountHolder> mapOfCountsByTransaction;
    /**
     * Source of every configuration value this class reports. Nothing here caches it, so each
     * getter returns the monitor's current state.
     */
    private final TransactionMonitor transactionMonitor;
    /**
     * Entry 0 is the MBean type name, entry 1 is the text reported when detail mode is off, and
     * entry 2 is the format applied to a transaction name and its count.
     */
    private static final String[] strings = {
        decodeString(""),
        decodeString(""),
        decodeString("")
    };

    /**
     * The logger is handed to KernelSpiBase. The monitor is kept for all later delegation.
     */
    TransactionMonitorInfoProvider(final Logger logger, final TransactionMonitor transactionMonitor)
    {
        super(logger);
        this.transactionMonitor = transactionMonitor;
    }

    @Override
    protected String getMBeanTypeName()
    {
        return strings[0];
    }

    /**
     * incr is added as given, so a negative argument lowers the total.
     */
    public void incrementNumberOfStartedTransactions(int incr)
    {
        numStartedTransactions += incr;
    }

    public void incrementNumberOfContinuingTransactions(int incr)
    {
        numContinuingTransactions += incr;
    }

    /**
     * Like the other delegating getters below, this asks the monitor on each call rather than
     * holding a copy.
     */
    public boolean isDisabled()
    {
        return transactionMonitor.isDisabled();
    }

    public boolean isPaused()
    {
        return transactionMonitor.isPaused();
    }

    public boolean isBTLockdownInEffect()
    {
        return transactionMonitor.isBTLockdownInEffect();
    }

    public boolean isEnableOnReceiveCorrelation()
    {
        return transactionMonitor.isEnableOnReceiveCorrelation();
    }

    public boolean isEnableCompletionListenerCorrelation()
    {
        return transactionMonitor.isEnableCompletionListenerCorrelation();
    }

    public boolean isCollectUserDataSync()
    {
        return transactionMonitor.isCollectUserDataSync();
    }

    public boolean isEnableDefaultHTTPErrorCode()
    {
        // The exposed name differs from the monitor method it reads.
        return transactionMonitor.isDefaultHttpErrorCodesEnabled();
    }

    public boolean isCaptureErrorURLs()
    {
        return transactionMonitor.isCaptureErrorURLs();
    }

    public boolean isBTCPUMonitoringEnabled()
    {
        return transactionMonitor.isBTCPUMonitoringEnabled();
    }

    public int getMinLoadForDiagnosticSessionEvaluation()
    {
        return transactionMonitor.getMinLoadForDiagnosticSessionEvaluation();
    }

    public int getMinSlowRequestCaptureTime()
    {
        return transactionMonitor.getMinSlowRequestCaptureTime();
    }

    public boolean isFallBackToWebServiceUri()
    {
        return transactionMonitor.isFallBackToWebServiceUri();
    }

    public boolean isUseOldServletSplitOnGetParameterRule()
    {
        return transactionMonitor.isUseOldServletSplitOnGetParameterRule();
    }

    @Override
    public int getMaxDataGatherer()
    {
        return transactionMonitor.getMaxDataGatherer();
    }

    @Override
    public int getMaxDataLengthPerGatherer()
    {
        return transactionMonitor.getMaxDataLengthPerGatherer();
    }

    @Override
    public int getMaxDataPointsPerGatherer()
    {
        return transactionMonitor.getMaxDataPointsPerGatherer();
    }

    @Override
    public int getMaxPreparedStatementGlobalCacheSize()
    {
        return transactionMonitor.getMaxPreparedStatementGlobalCacheSize();
    }

    @Override
    public int getMinARTToCaptureBTCPU()
    {
        return transactionMonitor.getMinARTToCaptureBTCPU();
    }

    @Override
    public int getHttpBackendResolutionFirstNSegments()
    {
        return transactionMonitor.getHttpBackendResolutionFirstNSegments();
    }

    @Override
    public int getHttpBackendResolutionLastNSegments()
    {
        return transactionMonitor.getHttpBackendResolutionLastNSegments();
    }

    @Override
    public int getNumberOfInflightTransactions()
    {
        // The count comes from the monitor's inflight tracker. instanceof is false only for a null
        // monitor, which yields 0.
        return (transactionMonitor instanceof TransactionMonitor) ? transactionMonitor.getInflightTransactionTracker().getCount() : 0;
    }

    @Override
    public int getMaxDiscoveredBackends()
    {
        return transactionMonitor.getMaxDiscoveredBackends();
    }

    @Override
    public boolean isEnableEueCorrelationForPartialSnapshot()
    {
        return transactionMonitor.isEnableEueCorrelationForPartialSnapshot();
    }

    @Override
    public int getMaxLogMessagesPerSnapshot()
    {
        return transactionMonitor.getMaxLogMessagesPerSnapshot();
    }

    @Override
    public boolean isCorrelationSplitDisabled()
    {
        return transactionMonitor.isCorrelationSplitDisabled();
    }

    @Override
    public boolean isAxis2TransportCorrelationEnabled()
    {
        return transactionMonitor.isAxis2TransportCorrelationEnabled();
    }

    @Override
    public boolean isIgnoreExitCallOnReEntry()
    {
        return transactionMonitor.isIgnoreExitCallOnReEntry();
    }

    @Override
    public boolean isPoolableHashMapEnabled()
    {
        return transactionMonitor.isPoolableHashMapEnabled();
    }

    @Override
    public boolean isSaveAllExitCalls()
    {
        return transactionMonitor.isSaveAllExitCalls();
    }

    @Override
    public int getMaxDeferredExitCallCount()
    {
        return transactionMonitor.getMaxDeferredExitCallCount();
    }

    public boolean isEnableSoapHeaderCorrelation()
    {
        return transactionMonitor.isEnableSoapHeaderCorrelation();
    }

    @Override
    public boolean isEnableXmlIdentification()
    {
        return transactionMonitor.isEnableXmlIdentification();
    }

    @Override
    public boolean isEnableJsonIdentification()
    {
        return transactionMonitor.isEnableJsonIdentification();
    }

    @Override
    public boolean isGroupUnmonitoredBackends()
    {
        return transactionMonitor.isGroupUnmonitoredBackends();
    }

    @Override
    public long getDeleteOrphanedCRCsAfter()
    {
        return transactionMonitor.getDeleteOrphanedCRCsAfter();
    }

    @Override
    public boolean isLocalOnlySQLCache()
    {
        return transactionMonitor.isLocalOnlySQLCache();
    }

    @Override
    public boolean isSpringIntegrationEntryPointDetectionEnabled()
    {
        return transactionMonitor.isSpringIntegrationEntryPointDetectionEnabled();
    }

    @Override
    public int getMaxMetricNameLength()
    {
        return transactionMonitor.getMaxMetricNameLength();
    }

    @Override
    public boolean isNumMaxCorrelationHeaderSizeWarningsHit()
    {
        return transactionMonitor.isNumMaxCorrelationHeaderSizeWarningsHit();
    }

    @Override
    public int getMaxCorrelationHeaderSize()
    {
        return transactionMonitor.getMaxCorrelationHeaderSize();
    }

    @Override
    public boolean isDevMode()
    {
        // Reports the monitor's development-mode flag under the shorter attribute name.
        return transactionMonitor.isDevelopmentMode();
    }

    @Override
    public int getCurrentServiceEndPoints()
    {
        return transactionMonitor.getCurrentServiceEndPoints();
    }

    @Override
    public boolean isPercentileMetricsEnabled()
    {
        return transactionMonitor.isPercentileMetricsEnabled();
    }

    @Override
    public int getTransactionLimit()
    {
        // The transaction limit is the monitor's configured maximum transaction count.
        return transactionMonitor.getMaxTransactions();
    }

    /**
     * Switching off empties existing counts but keeps the map object for reuse. Switching back on
     * starts counting from an empty map.
     */
    public void setDetailMode(boolean detailMode)
    {
        this.detailMode = detailMode;
        // The null check is needed because the map exists only after a transaction was counted in
        // detail mode.
        if (!detailMode && (mapOfCountsByTransaction != null))
        {
            mapOfCountsByTransaction.clear();
        }
    }

    public boolean isDetailMode()
    {
        return detailMode;
    }

    public int getNumberOfStartedTransactions()
    {
        return numStartedTransactions;
    }

    public int getNumberOfContinuingTransactions()
    {
        return numContinuingTransactions;
    }

    @Override
    public String getInflightTransactionNames()
    {
        // With AgentFlags.loopGuard false, the loop below runs until the index reaches the array
        // length.
        int loopGuard = AgentFlags.loopGuard ? 1 : 0;
        final StringBuilder sb = new StringBuilder();

        // A null monitor skips the lookup and returns an empty string.
        if (transactionMonitor instanceof TransactionMonitor)
        {
            String[] names = transactionMonitor.getInflightTransactionTracker().getNames();
            // A null or empty name array also produces an empty string.
            if ((names != null) && (names.length > 0))
            {
                int length = names.length;
                int i = 0;
                do
                {
                    if (i >= length)
                    {
                        break;
                    }
                    String name = names[i];
                    // The separator goes before every name except the first, so there is no
                    // trailing newline. For example, names {"a","b"} give "a\nb".
                    if (sb.length() > 0)
                    {
                        sb.append("\n");
                    }
                    sb.append(name);
                    i++;
                }
                while (loopGuard == 0);
            }
        }

        return sb.toString();
    }

    /**
     * Counts one occurrence of the given transaction name, but only while detail mode is on;
     * otherwise the call does nothing.
     */
    public void incrementTranCount(String transaction)
    {
        if (detailMode)
        {
            if (mapOfCountsByTransaction == null)
            {
                // The second null check under the lock ensures that two threads arriving together
                // create only one map.
                synchronized (this)
                {
                    if (mapOfCountsByTransaction == null)
                    {
                        mapOfCountsByTransaction = new ActiveRequestMap();
                    }
                }
            }

            // A fast get avoids allocating a holder when the name is already present.
            BatchCountHolder count = mapOfCountsByTransaction.get(transaction);
            if (count == null)
            {
                count = new BatchCountHolder(0);
                // If another thread inserted first, putIfAbsent returns its holder. That holder is
                // then used, so no increment lands on a discarded holder.
                BatchCountHolder bch = mapOfCountsByTransaction.putIfAbsent(transaction, count);
                if (bch != null)
                {
                    count = bch;
                }
            }
            // The increment happens after the holder is settled, whichever thread created it.
            count.incrementAndGet();
        }
    }

    /**
     * Builds one line per counted transaction, using the entry-2 format with the name and then its
     * count.
     */
    public String getCountsByTransaction()
    {
        int loopGuard = AgentFlags.loopGuard ? 1 : 0;
        final StringBuilder sb = new StringBuilder();

        // When detail mode is off and loopGuard is false, the result is only the entry-1 text.
        if (!detailMode)
        {
            sb.append(strings[1]);
            if (loopGuard == 0)
            {
                return sb.toString();
            }
        }

        // In detail mode with nothing counted yet, the map is still null and the result is an
        // empty string.
        if (mapOfCountsByTransaction != null)
        {
            Iterator<Map.Entry<String, BatchCountHolder>> iterator = mapOfCountsByTransaction.entrySet().iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                Map.Entry<String, BatchCountHolder> entry = iterator.next();
                String tran = entry.getKey();
                BatchCountHolder count = entry.getValue();
                // As with the inflight names, lines are joined by '\n' without a trailing one.
                // Order follows the map's iteration order.
                if (sb.length() > 0)
                {
                    sb.append('\n');
                }
                sb.append(String.format(strings[2], tran, count.getValue()));
            }
            while (loopGuard == 0);
        }

        return sb.toString();
    }

    /**
     * Leaves detailMode unchanged and keeps the map allocated; only its entries and the two totals
     * are reset.
     */
    public void resetCounts()
    {
        if (mapOfCountsByTransaction != null)
        {
            mapOfCountsByTransaction.clear();
        }
        numContinuingTransactions = 0;
        numStartedTransactions = 0;
    }

    /**
     * XORs each char with a key that repeats every five positions and interns the result. For
     * example, index 7 gives 7 % 5 = 2, so that char is XORed with 76.
     */
    private static String decodeString(String str)
    {
        char[] chArr = str.toCharArray();
        int n = chArr.length;
        for (int i = 0; n > i; i++)
        {
            chArr[i] = (char) (chArr[i] ^ ((char) (i % 5 == 0 ? 60 : i % 5 == 1 ? 84 : i % 5 == 2 ? 76 : i % 5 == 3 ? 114 : 95)));
        }
        return new String(chArr).intern();
    }
}
