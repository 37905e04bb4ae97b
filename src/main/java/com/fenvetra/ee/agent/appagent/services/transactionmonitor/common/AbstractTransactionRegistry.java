/*
 * Declares, without implementing, every operation on that registry: lookups and get-or-create
 * calls keyed by endpoint name and entry-point type, by an internal name with naming or metrics
 * settings, by component id, or by component id plus a list of exit points; discovery settings and
 * resets; and the controller's per-transaction configuration and id resolutions. All state lives
 * in subclasses, so this class enforces no order of calls. Callers reach transactions either one
 * at a time through the lookups or in bulk through the returned collections and maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NodeResolutionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsTracker;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import java.util.Collection;
import java.util.List;

/**
 * The agent's registry of business transactions (BusinessTransactionRegistry): discovered, named and custom
 * transactions by name, bounded transactions by the exit path they came in on, their ids from the controller and the
 * configuration the controller sends for them.
 */
public abstract class AbstractTransactionRegistry {

    public abstract void setDiscoveryInterval(int intervalSeconds);

    public abstract void setSlowDiscoveryInterval(int intervalSeconds);

    public abstract void clearAll();

    public abstract void onInit();

    /**
     * Three map views share the ActiveRequestMap type: entry-point info to component descriptor
     * here, and transactions by TransactionIdKey and by Long id below.
     */
    public abstract ActiveRequestMap<TransactionEntryPointInfo, ComponentDescriptor> getResolvedIds();

    public abstract Collection<AgentBusinessTransaction> getAllTransactions();

    public abstract ActiveRequestMap<TransactionIdKey, AgentBusinessTransaction> getTransactionsByIdKey();

    public abstract ActiveRequestMap<Long, AgentBusinessTransaction> getTransactionsById();

    public abstract Collection<AgentBusinessTransaction> getLazyTransactions();

    /**
     * Takes the endpoint name and type and builds the lookup itself, whereas createTransaction
     * also takes the TransactionEntryPointInfo key the caller has already built.
     */
    public abstract AgentBusinessTransaction getOrCreateTransaction(String serviceEndpointName, TransactionEntryPointType serviceEndPointType, DiscoveryNamingConfig namingConfig);

    public abstract Long getResolvedId(String serviceEndpointName, TransactionEntryPointType serviceEndPointType);

    public abstract AgentBusinessTransaction createTransaction(String serviceEndpointName, TransactionEntryPointType serviceEndPointType, DiscoveryNamingConfig namingConfig, TransactionEntryPointInfo key);

    /**
     * The same pairing of an id with a list of ExitPointDescriptor recurs in getOrCreateByKey and
     * the bounded variants.
     */
    public abstract AgentBusinessTransaction getTransactionByKeyAndId(long customTransactionId, List<ExitPointDescriptor> exitCalls);

    public abstract void removeTransaction(String serviceEndpointName, TransactionEntryPointType serviceEndPointType);

    public abstract AgentBusinessTransaction getOrCreateNamed(String internalName, DiscoveryNamingConfig config, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, TransactionMetricsTracker metrics, long componentId);

    /**
     * Takes exactly the parameters of getOrCreateNamed; whatever separates the two lies in the
     * implementation.
     */
    public abstract AgentBusinessTransaction getOrCreateNamedDeferred(String internalName, DiscoveryNamingConfig config, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, TransactionMetricsTracker metrics, long componentId);

    /**
     * Promotion and discarding both work on a TransactionEntryPointInfo, the key type used by
     * createTransaction, getResolvedIds and getDeletedKeys.
     */
    public abstract void promoteCandidate(TransactionEntryPointInfo key);

    public abstract void discardCandidate(TransactionEntryPointInfo key);

    /**
     * Unlike the named variants, the custom one takes no DiscoveryNamingConfig.
     */
    public abstract AgentBusinessTransaction getOrCreateCustom(String internalName, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, TransactionMetricsTracker metrics, long componentId);

    public abstract AgentBusinessTransaction getOrCreateBounded(String name, TransactionEntryPointType entryPointType, long componentId, List<ExitPointDescriptor> exitCalls);

    /**
     * The named form of getOrCreateBounded: the same arguments plus a DiscoveryNamingConfig.
     */
    public abstract AgentBusinessTransaction getOrCreateBoundedNamed(String name, DiscoveryNamingConfig namingConfig, TransactionEntryPointType entryPointType, long componentId, List<ExitPointDescriptor> exitCalls);

    public abstract AgentBusinessTransaction getOrCreateByKey(long componentId, List<ExitPointDescriptor> exitCalls);

    public abstract AgentBusinessTransaction getById(long componentId);

    /**
     * getById only looks up, this one also creates; getByIdBoxed below takes a Long, so a caller
     * holding a possibly null id can pass it unboxed-free.
     */
    public abstract AgentBusinessTransaction getOrCreateById(long componentId);

    public abstract void markFetched(long componentId);

    public abstract ExitCallRegistry getExitCallRegistry();

    public abstract NodeResolutionManager getNodeResolutionManager();

    /**
     * SLA, request thresholds, stall configuration and data-gatherer ids arrive together here; the
     * two setters below replace only an id array for one transaction.
     */
    public abstract void updateTransactionConfig(Long businessTransactionId, SLA sla, BTRequestThresholds requestThresholds, StallConfiguration stallConfig, long[] dataGathererIds);

    public abstract void setDataGathererIds(Long businessTransactionId, long[] dataGathererIds);

    public abstract void setAsyncTransactionConfigIds(Long businessTransactionId, long[] asyncTransactionConfigIds);

    public abstract void refresh();

    public abstract Collection<TransactionEntryPointInfo> getDeletedKeys();

    public abstract void updateResolvedIds(Collection<BusinessTransaction> resolved);

    public abstract int getCandidateCount();

    public abstract int getLazyCount();

    public abstract AgentBusinessTransaction getByIdBoxed(Long id);

    /**
     * Takes the id as a primitive long, while updateTransactionConfig and the id-array setters
     * take a Long.
     */
    public abstract void applyConfiguration(long businessTransactionId, BTConfiguration config);

    public abstract Collection<Long> getIds();

    public abstract void setAutoDiscovery(boolean enabled);
}
