/*
 * Stands for one business transaction on the agent side, either found at an entry point or, with
 * the backend flag, identified by its component and exit calls. The id starts at 0 and
 * isRegistered and isActive follow it, so setId, which fromBusinessTransaction calls, moves the
 * object from candidate to registered. Mutable fields are volatile and replaced whole, so readers
 * on other threads see either the old or the new value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

import java.util.Collections;
import java.util.List;

/**
 * The business transaction the registry creates: a candidate until the controller gives it an id, then registered.
 */
public class AgentBusinessTransaction implements BusinessTransaction2 {

    private volatile boolean detected = true;

    private final long componentId;
    private final TransactionEntryPointType entryPointType;
    private final String name;
    private final MatchCriteria definition;
    private final MetricAggregator metrics;
    private final ExitCallReporter exitCallReporter;
    private final boolean backend;
    private final boolean stallMonitoringEnabled;
    private final boolean markerEnabled;
    /**
     * Taken when the object is constructed, also for those built by fromBusinessTransaction.
     */
    private final long startTime = System.currentTimeMillis();

    private volatile long id;
    private volatile boolean overflow;
    private volatile CustomMatchPointDefinition customMatchPoint;
    /**
     * Empty arrays rather than null, and the setters keep it so by mapping null to a new empty
     * array, so readers never need a null check.
     */
    private volatile long[] asyncTransactionConfigIds = new long[0];
    private volatile long[] dataGathererIds = new long[0];
    private volatile List<ExitPointDescriptor> exitCalls = Collections.emptyList();

    /** A transaction detected at an entry point of the given type under the given name. */
    public AgentBusinessTransaction(long componentId, TransactionEntryPointType entryPointType, String name,
                                    MatchCriteria definition, MetricAggregator metrics, TransactionSettings settings) {
        this(componentId, entryPointType, name, definition, metrics, settings, false);
    }

    /** A backend transaction, known by the component id and its exit calls. */
    public AgentBusinessTransaction(long componentId, MetricAggregator metrics, TransactionSettings settings) {
        this(componentId, null, null, null, metrics, settings, true);
    }

    /** A transaction the controller already registered (the config poll's list), under its id. */
    public static AgentBusinessTransaction fromBusinessTransaction(BusinessTransaction registered, MetricAggregator metrics) {
        // Reads the transaction settings from the running transaction monitor, so
        // TransactionMonitorService3 must already hold one; the definition is left null.
        AgentBusinessTransaction transaction = new AgentBusinessTransaction(registered.getComponentId(), registered.getEntryPointType(),
                registered.getInternalName(), null, metrics, TransactionMonitorService3.getTransactionMonitor().getTransactionSettings());
        transaction.setId(registered.getId());
        // The metrics get the same id as the transaction, so both report under the controller's
        // id.
        metrics.setBusinessTransactionId(registered.getId());
        return transaction;
    }

    private AgentBusinessTransaction(long componentId, TransactionEntryPointType entryPointType, String name,
                                     MatchCriteria definition, MetricAggregator metrics, TransactionSettings settings,
                                     boolean backend) {
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.name = name;
        this.definition = definition;
        this.metrics = metrics;
        // Each transaction gets its own ExitCallReporter over its metrics and the current
        // transaction monitor.
        this.exitCallReporter = new ExitCallReporter(metrics, TransactionMonitorService3.getTransactionMonitor());
        this.backend = backend;
        // Without settings, stall monitoring defaults on and markers default off.
        this.stallMonitoringEnabled = settings == null || settings.isStallMonitoringEnabled();
        this.markerEnabled = settings != null && settings.isMarkerEnabled();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        if (name != null) {
            return name;
        }
        // A backend transaction without a name shows its component and exit call list, for example
        // "7:[]" for component 7 with no exit calls; any other unnamed one shows its id.
        return backend ? componentId + ":" + exitCalls : String.valueOf(id);
    }

    public String getKey() {
        // Prefixes the entry point type, which a backend transaction leaves null, so the key
        // becomes "null:7:[]" in the example above.
        return entryPointType + ":" + getDisplayName();
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public long getStartTime() {
        return startTime;
    }

    public MetricAggregator getMetrics() {
        return metrics;
    }

    public ExitCallReporter getExitCallReporter() {
        return exitCallReporter;
    }

    public MatchCriteria getDefinition() {
        return definition;
    }

    public CustomMatchPointDefinition getCustomMatchPoint() {
        return customMatchPoint;
    }

    public void setCustomMatchPoint(CustomMatchPointDefinition customMatchPoint) {
        this.customMatchPoint = customMatchPoint;
    }

    public long[] getAsyncTransactionConfigIds() {
        return asyncTransactionConfigIds;
    }

    public void setAsyncTransactionConfigIds(long[] ids) {
        this.asyncTransactionConfigIds = ids == null ? new long[0] : ids;
    }

    public long[] getDataGathererIds() {
        return dataGathererIds;
    }

    public void setDataGathererIds(long[] ids) {
        this.dataGathererIds = ids == null ? new long[0] : ids;
    }

    public void setExitCalls(List<ExitPointDescriptor> exitCalls) {
        // A null list becomes the immutable empty list, so the backend display name shows "[]"
        // rather than "null".
        this.exitCalls = exitCalls == null ? Collections.<ExitPointDescriptor>emptyList() : exitCalls;
    }

    /** False for a transaction named by a configured rule (Turbo POJO) rather than detected at an entry. */
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    /** Past the registry's limit: the transaction's calls are counted in the overflow transaction. */
    public void setOverflow(boolean overflow) {
        this.overflow = overflow;
    }

    public boolean isRegistered() {
        // Ids of 0 or below count as unregistered, which covers the initial 0.
        return id > 0;
    }

    public boolean isActive() {
        // An overflowed transaction is never active, even once registered.
        return isRegistered() && !overflow;
    }

    public boolean isMonitored() {
        return !overflow;
    }

    public boolean isBackend() {
        return backend;
    }

    public boolean isBackground() {
        // Only the POJO entry point type counts as background; a backend transaction, with a null
        // type, does not.
        return entryPointType == TransactionEntryPointType.POJO;
    }

    public boolean isMarkerEnabled() {
        return markerEnabled;
    }

    public boolean isStallMonitoringEnabled() {
        return stallMonitoringEnabled;
    }

    /** What the registry sends the controller to register this candidate. */
    public BusinessTransaction toBusinessTransaction() {
        // Carries the current id, 0 for a candidate that has none yet.
        return new BusinessTransaction(componentId, entryPointType, id, name);
    }

    public String toString() {
        // The id appears in brackets after the key, so a candidate ends in "[0]".
        return getKey() + "[" + id + "]";
    }
}
