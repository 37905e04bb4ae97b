/*
 * Builds a transaction's slow thresholds and classifies an elapsed time against them.
 * getThresholds picks the slow value from the transaction's metrics in priority order and derives
 * the very slow value from it. compare rebuilds the thresholds on every call, checks very slow
 * before slow, and returns the matching result with its message. The defaults are read through
 * suppliers on each call, so changed defaults apply without rebuilding the provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;

import java.util.function.IntSupplier;

/**
 * The slow and very slow thresholds of a business transaction and how a transaction's time compares with them: the
 * controller's request thresholds for the business transaction, else its SLA's response time, else the monitor's
 * defaults; very slow is at least twice slow.
 */
public class ThresholdProvider {

    private final IntSupplier defaultSlowMillis;
    private final IntSupplier defaultVerySlowMillis;

    public ThresholdProvider(IntSupplier defaultSlowMillis, IntSupplier defaultVerySlowMillis) {
        this.defaultSlowMillis = defaultSlowMillis;
        this.defaultVerySlowMillis = defaultVerySlowMillis;
    }

    public BTCurrentMinuteThresholds getThresholds(BusinessTransaction2 bt) {
        int slow = defaultSlowMillis.getAsInt();
        // A null transaction, or one without metrics, keeps the default slow value.
        MetricAggregator metrics = bt != null ? bt.getMetrics() : null;
        if (metrics != null) {
            BTRequestThresholds requestThresholds = metrics.getRequestThresholds();
            SLA sla = metrics.getSla();
            // Only a positive warning threshold counts; zero or a negative value falls through to
            // the SLA and then to the default.
            if (requestThresholds != null && requestThresholds.getStartingNodeSlowThreshold() != null
                    && requestThresholds.getStartingNodeSlowThreshold().getWarningThreshold() > 0) {
                slow = requestThresholds.getStartingNodeSlowThreshold().getWarningThreshold();
            } else if (sla != null && sla.getAverageResponseTimeThreshold() != null
                    && sla.getAverageResponseTimeThreshold().getWarningThreshold() > 0) {
                slow = sla.getAverageResponseTimeThreshold().getWarningThreshold();
            }
        }
        // Very slow is the larger of the default very slow value and twice slow; e.g. slow 1200
        // with a default of 2000 gives 2400, while slow 800 gives 2000.
        int verySlow = Math.max(defaultVerySlowMillis.getAsInt(), 2 * slow);
        // A new thresholds object on every call; nothing is cached between transactions.
        BTCurrentMinuteThresholds thresholds = new BTCurrentMinuteThresholds();
        thresholds.setSlowThreshold(slow);
        thresholds.setSlowThresholdForDisplay(slow + " ms");
        thresholds.setSlowMessage("slower than " + slow + " ms");
        thresholds.setVerySlowThreshold(verySlow);
        thresholds.setVerySlowThresholdForDisplay(verySlow + " ms");
        thresholds.setVerySlowMessage("slower than " + verySlow + " ms");
        return thresholds;
    }

    public ThresholdResult compare(BusinessTransaction2 bt, long elapsedMillis) {
        BTCurrentMinuteThresholds thresholds = getThresholds(bt);
        // Tested first so that a time past both thresholds reports EXTREMELY_SLOW; e.g. with slow
        // 1200 and very slow 2400, 2500 ms is extremely slow, 1500 ms is slow and 1199 ms is
        // below.
        if (elapsedMillis >= thresholds.getVerySlowThreshold()) {
            return new ThresholdResult(ThresholdCompareResult.Result.EXTREMELY_SLOW, thresholds.getVerySlowMessage(), thresholds);
        }
        if (elapsedMillis >= thresholds.getSlowThreshold()) {
            return new ThresholdResult(ThresholdCompareResult.Result.SLOW, thresholds.getSlowMessage(), thresholds);
        }
        // Below threshold carries an empty message but still carries the thresholds it was checked
        // against.
        return new ThresholdResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, "", thresholds);
    }
}
