/*
 * Interface for a business transaction as other agent code reads it. It exposes identity (id,
 * names, key, entry-point type), metrics and exit-call counters, the matching definition,
 * controller-set id arrays and flags. In the shown code, the discovery handler treats an id above
 * zero as registered and builds the discovered name from the display name and entry-point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

/**
 * A business transaction the agent knows: detected at an entry point, registered with the controller under an id,
 * with its metrics and thresholds. Each running transaction ({@link TransactionContext5}) belongs to one.
 */
public interface BusinessTransaction2 {

    /**
     * The discovery handler treats a value greater than zero as registered.
     */
    long getId();

    String getName();

    /**
     * Joined with the entry-point type into the name the discovery handler collects; a null
     * display name is not collected.
     */
    String getDisplayName();

    /** The key the transaction is known by in the registry: its entry-point type and name. */
    String getKey();

    TransactionEntryPointType getEntryPointType();

    /** When the agent first saw this business transaction. */
    long getStartTime();

    /** Its metrics, with the SLA, thresholds and stall configuration the controller set. */
    MetricAggregator getMetrics();

    /** Counts the exit calls made in this business transaction. */
    ExitCallReporter getExitCallReporter();

    /** The match criteria it was detected with. */
    MatchCriteria getDefinition();

    CustomMatchPointDefinition getCustomMatchPoint();

    void setCustomMatchPoint(CustomMatchPointDefinition customMatchPoint);

    long[] getAsyncTransactionConfigIds();

    void setAsyncTransactionConfigIds(long[] ids);

    /**
     * BusinessTransactionUtils.isCollectAll treats null and an empty array alike: only one or more
     * ids turn collect-all on.
     */
    long[] getDataGathererIds();

    void setDataGathererIds(long[] ids);

    /** Registered with the controller (it has an id). */
    boolean isRegistered();

    /** Registered and reported on its own, not folded into the overflow transaction. */
    boolean isActive();

    boolean isMonitored();

    /** Identified by the component and the exit calls of a backend rather than by an entry point. */
    boolean isBackend();

    boolean isBackground();

    boolean isMarkerEnabled();

    boolean isStallMonitoringEnabled();
}
