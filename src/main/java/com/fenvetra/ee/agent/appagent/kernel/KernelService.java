/*
 * Groups the hooks by concern: the instrumentation engine, entry and exit points, the business
 * transaction and entry point types, transaction threads, snapshot call stacks and segments,
 * controller configuration, and agent disable or enable. BaseKernel supplies defaults for most of
 * them and leaves the name, the two types and createThread to each flavour.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationState;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackMonitor2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

/**
 * The kernel flavour the implementation loader picked for this agent type (full application, plain POJO...):
 * the engine and the transaction points it brings, and what it does when the agent is disabled or enabled.
 */
public interface KernelService {

    /**
     * In BaseKernel this is the agent's version, not a flavour-specific one.
     */
    String getVersion();

    String getKernelName();

    /**
     * Takes a path and the node name; BaseKernel's default uses neither.
     */
    IBciEngine createBciEngine(String fpath, String nodeName);

    BusinessTransactionType getBusinessTransactionType();

    TransactionEntryPointType getEntryPointType();

    /**
     * Paired with findThread, which returns the thread a transaction already has.
     */
    Thread createThread(TransactionContext5 context);

    /**
     * The arrays are indexed by entry point type ordinal; an implementation fills the slots it
     * owns and leaves the rest as it found them.
     */
    void registerTransactionPoints(EntryPointHandler[] entryPoints, ExitPointDiscoverer[] exitPoints,
                                   ActiveRequestMap<String, ExitPointDiscoverer> customExitPoints,
                                   TransactionMonitor context);

    /**
     * Hands the controller's error configuration to this flavour's error service.
     */
    void applyErrorConfiguration(ErrorConfiguration configuration, Logger logger);

    /**
     * The application the node belongs to.
     */
    String getApplicationName();

    /**
     * The call-stack sampling of snapshots for this flavour.
     */
    CallStackMonitor2 createCallStackState(EnvironmentInfo environment, SnapshotManager2 snapshotManager,
                                           AgentContext2 metrics, boolean sampling);

    /**
     * Hands the flavour the snapshot service; BaseKernel keeps no reference to it.
     */
    void registerSnapshotService(SnapshotService2 snapshotService);

    /**
     * Receives the transaction's call-stack state together with its context.
     */
    void onSnapshotFinished(CallStackMonitor2 callStackState, TransactionContext5 context);

    /**
     * Adds this flavour's data to a snapshot's request segment before it is sent.
     */
    void decorateSegment(RequestSegmentData segment, Snapshot snapshot);

    /**
     * The thread a transaction runs on.
     */
    Thread findThread(TransactionContext5 context);

    /**
     * The counter that limits this flavour's requests of one kind (slow, stall, error...).
     */
    RequestCounter getRequestCounter(RequestCounter.Type type);

    /**
     * Told when the controller's node resolutions of backends were stored.
     */
    void notifyNodeResolutionsChanged();

    /**
     * Applies the application-wide part of the controller's configuration that this flavour handles itself.
     */
    void applyApplicationConfiguration(ApplicationConfiguration configuration,
                                       TransactionMonitorService3 transactionMonitorService, Logger logger);

    /**
     * Paired with onAgentEnabled; BaseKernel's versions disable and re-enable the kernel's
     * services when a kernel is running.
     */
    void onAgentDisabled();

    /**
     * Receives the registration state and a logger; BaseKernel uses only the logger.
     */
    void onAgentEnabled(RegistrationState.State registrationState, Logger logger);
}
