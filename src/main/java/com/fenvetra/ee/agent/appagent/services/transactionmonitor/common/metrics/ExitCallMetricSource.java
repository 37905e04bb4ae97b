/*
 * Describes what a set of exit-call metrics measures and renders it as text for logs. The target
 * is either an ExitCallInfo or a backend id string, chosen by which public constructor is called.
 * Both public constructors funnel into one private constructor that stores every field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * What a set of exit-call metrics measures: the exit call (by its info, or by the id of a named backend), its type,
 * name and call chain, in the business transaction whose metrics hold them.
 */
public class ExitCallMetricSource {

    private final MetricAggregator aggregator;
    private final String name;
    private final List<ExitPointDescriptor> chain;
    private final TransactionExitPointType exitPointType;
    /**
     * Holds either an ExitCallInfo or a String id, depending on the constructor used.
     */
    private final Object target;
    private final boolean crossApp;

    public ExitCallMetricSource(MetricAggregator aggregator, String name, List<ExitPointDescriptor> chain,
                                TransactionExitPointType exitPointType, ExitCallInfo exitCall, boolean crossApp) {
        // The cast to Object selects the private constructor; without it this call would resolve
        // to this same constructor and would not compile.
        this(aggregator, name, chain, exitPointType, (Object) exitCall, crossApp);
    }

    public ExitCallMetricSource(MetricAggregator aggregator, String name, List<ExitPointDescriptor> chain,
                                TransactionExitPointType exitPointType, String id, boolean crossApp) {
        this(aggregator, name, chain, exitPointType, (Object) id, crossApp);
    }

    private ExitCallMetricSource(MetricAggregator aggregator, String name, List<ExitPointDescriptor> chain,
                                 TransactionExitPointType exitPointType, Object target, boolean crossApp) {
        this.aggregator = aggregator;
        this.name = name;
        this.chain = chain;
        this.exitPointType = exitPointType;
        this.target = target;
        this.crossApp = crossApp;
    }

    @Override
    public String toString() {
        // A type printing as T, name "orders", target "17" and crossApp true give "T:orders -> 17
        // (cross-app) " followed by the chain list's own toString.
        return exitPointType + ":" + name + " -> " + target + (crossApp ? " (cross-app)" : "") + " " + chain;
    }
}
