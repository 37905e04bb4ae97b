/*
 * Turns exit-call reports into updates of ExitPointMetricSet metrics. The sets come from the
 * inherited getStringMetric when the backend is known by id, and from getExitCallMetric when it is
 * known only by the call. Single calls from the transaction path become one-call batches through
 * the private record. Summed batches from the proxy path are passed on with their count, errors
 * and shortest and longest times. Once a call's backend is resolved,
 * recordExitCall(CrossAppExitMetric, ...) makes the metrics under the resolved id and then evicts
 * the entry kept for the unresolved call. The single-call paths log failures at debug, while the
 * batch paths throw them to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Counts the exit calls of a business transaction (or, for the monitor's own reporter, of the whole node) in the
 * metrics of the exit point they reached: by the backend's component id once it is resolved, by the call's
 * identity while it is not, and under the custom exit point's name for custom exit points.
 */
public class ExitCallReporter extends TransactionExitMetrics2 {

    private static final Logger logger = Logger.getLogger(ExitCallReporter.class.getName());

    public ExitCallReporter(MetricAggregator aggregator, TransactionMonitor monitor) {
        super(aggregator, monitor);
    }

    public void reportExitCall(TransactionContext5 context, String componentId, TransactionExitPointType type, String name,
                               List<ExitPointDescriptor> exitPoints, boolean timed, int timeTaken, boolean error,
                               boolean tracing, TransactionRecord record, boolean qualified) {
        try {
            // A null metric set from the lookup is skipped by record, and any Exception is logged
            // at debug, so no Exception escapes to the instrumented call.
            record(getStringMetric(componentId, type, exitPoints, name, timed, false), timed, timeTaken, error);
        } catch (Exception e) {
            logger.debug("exit call not counted: " + name, e);
        }
    }

    public void reportCustomExitCall(TransactionContext5 context, String componentId, TransactionExitPointType type,
                                     List<ExitPointDescriptor> exitPoints, String name, boolean timed, int timeTaken,
                                     boolean error, boolean tracing, TransactionRecord record, boolean qualified) {
        // Custom exit calls take the same path; only the parameter order differs, with name and
        // exitPoints swapped.
        reportExitCall(context, componentId, type, name, exitPoints, timed, timeTaken, error, tracing, record, qualified);
    }

    public void reportUnresolvedExitCall(TransactionContext5 context, ExitCallInfo exitCall, TransactionExitPointType type,
                                         String name, List<ExitPointDescriptor> exitPoints, boolean timed, int timeTaken,
                                         boolean error, boolean tracing, TransactionRecord record, boolean qualified) {
        try {
            // Keyed by the call's identity because no backend id exists yet; this is the entry
            // that recordExitCall evicts once the call is resolved.
            record(getExitCallMetric(exitCall, type, exitPoints, name, timed, false), timed, timeTaken, error);
        } catch (Exception e) {
            logger.debug("exit call not counted: " + name, e);
        }
    }

    public void reportCustomUnresolvedExitCall(TransactionContext5 context, ExitCallInfo exitCall,
                                               TransactionExitPointType type, List<ExitPointDescriptor> exitPoints,
                                               String name, boolean timed, int timeTaken, boolean error, boolean tracing,
                                               TransactionRecord record, boolean qualified) {
        // Same path as reportUnresolvedExitCall, with the arguments put back into its order.
        reportUnresolvedExitCall(context, exitCall, type, name, exitPoints, timed, timeTaken, error, tracing, record,
                qualified);
    }

    /** The exit call was resolved: its calls count from now on under the resolved backend's id. */
    public void recordExitCall(CrossAppExitMetric metric, ExitCallInfo exitCall, String resolvedId, TransactionRecord record,
                               boolean async) {
        try {
            // The metrics under the resolved id are made before the unresolved entry is evicted;
            // if the lookup throws, evict is skipped and the unresolved entry stays.
            getStringMetric(resolvedId, metric.getExitPointType(), metric.getEntries(), metric.getName(), true, async);
            evict(exitCall);
        } catch (Exception e) {
            logger.debug("exit call metric not moved: " + metric, e);
        }
    }

    private static void record(ExitPointMetricSet metrics, boolean timed, int timeTaken, boolean error) {
        if (metrics != null) {
            // A single call is a batch of one: a failed 40 ms call becomes recordCall(true, 40, 1,
            // 1, false, 40, 40), so total, min and max all equal the call's time in milliseconds.
            metrics.recordCall(timed, timeTaken, 1, error ? 1 : 0, false, timeTaken, timeTaken);
        }
    }

    // proxy: the exit calls a language agent reports with its transaction (AgentProxyService), already summed: the
    // calls, errors, total, shortest and longest time of each backend. They count under the exit point's subtype, or
    // under the call's category (read, write...) when the agent gave one; a backend of another application counts as
    // a cross-application call.

    /** Calls to a backend known by its id, counted in this reporter's metrics. */
    public void recordExitCall(String componentId, boolean crossApp, TransactionExitPointType type, String subType,
                               int timeTaken, int calls, int errors, boolean error,
                               PHPExitCallCustomMetricName category, int min, int max)
            throws MetricDefinitionException, MetricCollectionException {
        // Proxy batches carry no call chain, so the empty list is passed, and the metric name
        // comes from metricName.
        ExitPointMetricSet metrics = getStringMetric(componentId, type, Collections.<ExitPointDescriptor>emptyList(),
                metricName(subType, category), true, crossApp);
        if (metrics != null) {
            // Always recorded as timed and in milliseconds. When error is set the batch counts at
            // least one error: errors 0 becomes 1 and errors 3 stays 3. When error is not set, the
            // reported errors count as given.
            metrics.recordCall(true, timeTaken, calls, error ? Math.max(errors, 1) : errors, false, min, max);
        }
    }

    /** As recordExitCall, for the business transaction of that id (this reporter's). */
    public void record(String componentId, boolean crossApp, TransactionExitPointType type, String subType, int timeTaken,
                       int calls, int errors, boolean error, PHPExitCallCustomMetricName category, int min, int max,
                       long businessTransactionId) throws MetricDefinitionException, MetricCollectionException {
        if (logger.isDebugEnabled()) {
            // The business transaction id is used only in this debug line; the counting is done by
            // recordExitCall on this reporter's own metrics.
            logger.debug(calls + " calls to " + componentId + " in business transaction " + businessTransactionId);
        }
        recordExitCall(componentId, crossApp, type, subType, timeTaken, calls, errors, error, category, min, max);
    }

    /** Calls to a backend not resolved yet, known by the call's identity, in the business transaction's metrics. */
    public void record(BusinessTransaction2 bt, ExitCallInfo exitCall, TransactionExitPointType type, String subType,
                       int timeTaken, int calls, int errors, boolean error, PHPExitCallCustomMetricName category,
                       int min, int max, boolean crossApp) throws MetricDefinitionException, MetricCollectionException {
        // Without the call's identity there is no key for the unresolved metrics, so the batch is
        // dropped after a debug line; bt is used only in that line.
        if (exitCall == null) {
            logger.debug("unresolved exit call without call data in " + bt);
            return;
        }
        ExitPointMetricSet metrics = getExitCallMetric(exitCall, type, Collections.<ExitPointDescriptor>emptyList(),
                metricName(subType, category), true, crossApp);
        if (metrics != null) {
            // Same error rule as recordExitCall: a batch flagged as failed counts at least one
            // error.
            metrics.recordCall(true, timeTaken, calls, error ? Math.max(errors, 1) : errors, false, min, max);
        }
    }

    /** Calls to a registered backend, in the node's backend metrics (the monitor's own reporter). */
    public void recordBackendCall(String componentId, TransactionExitPointType type, String subType, boolean crossApp,
                                  int timeTaken, int calls, int errors, boolean error, int min, int max)
            throws MetricDefinitionException, MetricCollectionException {
        // No category is passed, so the subtype alone names the metric.
        recordExitCall(componentId, crossApp, type, subType, timeTaken, calls, errors, error, null, min, max);
    }

    private static String metricName(String subType, PHPExitCallCustomMetricName category) {
        // The category's enum constant name takes precedence over the subtype when one is given;
        // with no category and a null subtype, the name is null.
        return category != null ? category.name() : subType;
    }
}

