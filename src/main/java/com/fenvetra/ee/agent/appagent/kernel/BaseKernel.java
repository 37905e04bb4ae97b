/*
 * Supplies the defaults the kernel flavours inherit for KernelService. Most hooks do nothing or
 * return a plain new object, and the rest reach the running kernel through JavaAgent's singleton.
 * The private kernel() helper is the one way in: it yields a kernel only when the agent, its
 * kernel and the kernel's life cycle manager all exist, so each caller needs a single null check.
 * The kernel name, the two types and createThread are left to each subclass.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationState;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackMonitor2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.FullCallStackMode;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.LightweightCallStackMode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.FullBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionService;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.ZipBundle;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

/**
 * What every kernel flavour shares: the agent's version, POJO transactions, and the disabling and enabling of
 * the kernel's services when the controller disables or enables the agent.
 */
public abstract class BaseKernel implements KernelService {

    /**
     * The version held by AgentContext, the same for every flavour.
     */
    public String getVersion() {
        return AgentContext.getInstance().getVersion();
    }

    public void registerTransactionPoints(EntryPointHandler[] entryPoints, ExitPointDiscoverer[] exitPoints,
                                          ActiveRequestMap<String, ExitPointDiscoverer> customExitPoints,
                                          TransactionMonitor context) {
        // Fills only the POJO slot, indexed by the entry point type's ordinal, so the array must
        // have a slot for every entry point type. Other slots and the exit point arrays are left
        // untouched.
        entryPoints[TransactionEntryPointType.POJO.ordinal()] = new PojoTransactionService(context);
    }

    /**
     * Adds the files of the tier's directory to a support bundle; this flavour adds none.
     */
    public void applyFileLimits(File[] tierRootDir, ZipBundle tierZipBundle, File startMarker, FileFilter fileFilter) {
    }

    /**
     * Adds this flavour's business-transaction performance counters; the base has none of its own.
     */
    public void addPerformanceCounters(Map<BTPerformanceCounterType, String> map) {
    }

    /**
     * The engine every flavour uses unless it makes another.
     */
    public IBciEngine createBciEngine(String fpath, String nodeName) {
        // A new engine on every call; this default uses neither the path nor the node name.
        return new FullBciEngine();
    }

    public void applyErrorConfiguration(ErrorConfiguration configuration, Logger logger) {
        // Goes to the static transaction monitor rather than to a per-kernel one; the logger is
        // not used.
        TransactionMonitorService3.getTransactionMonitor().getErrorService().applyConfiguration(configuration);
    }

    public String getApplicationName() {
        IAgentKernel kernel = kernel();
        // Null before the kernel is up; otherwise the name comes from the kernel's configuration
        // channel.
        return kernel != null ? kernel.getConfigManager().getIConfigChannel().getApplicationName() : null;
    }

    /**
     * Sampled call stacks, or the lightweight mode that records only what the transaction's own calls report.
     */
    public CallStackMonitor2 createCallStackState(EnvironmentInfo environment, SnapshotManager2 snapshotManager,
                                                  AgentContext2 metrics, boolean sampling) {
        // Needs a running kernel: the result of kernel() is used here without a null check, so
        // this must run only once the life cycle manager exists. The metrics argument is not used.
        CommonServices commonServices = kernel().getLifeCycleManager().getServiceContext().getCommonServices();
        // A sampling value of true picks the full mode and false the lightweight one; both get the
        // kernel's common services.
        return sampling ? new FullCallStackMode(environment, snapshotManager, commonServices)
                : new LightweightCallStackMode(environment, snapshotManager, commonServices);
    }

    /**
     * The Java agent keeps no reference: its snapshot service is a kernel service.
     */
    public void registerSnapshotService(SnapshotService2 snapshotService) {
    }

    /**
     * The Java agent's call stacks end with their transaction: nothing more to do.
     */
    public void onSnapshotFinished(CallStackMonitor2 callStackState, TransactionContext5 context) {
    }

    /**
     * The Java agent's segments carry all their data already.
     */
    public void decorateSegment(RequestSegmentData segment, Snapshot snapshot) {
    }

    public RequestCounter getRequestCounter(RequestCounter.Type type) {
        // A fresh counter on every call, so counts are shared only by callers that keep the same
        // instance.
        return new RequestCounter(type);
    }

    public Thread findThread(TransactionContext5 context) {
        // The thread recorded in the transaction context itself.
        return context.getThread();
    }

    /**
     * The Java agent's exit calls read the resolutions from the registry that stored them: nothing to tell.
     */
    public void notifyNodeResolutionsChanged() {
    }

    /**
     * The Java agent's transaction monitor applies the application configuration itself: nothing more here.
     */
    public void applyApplicationConfiguration(ApplicationConfiguration configuration,
                                              TransactionMonitorService3 transactionMonitorService, Logger logger) {
    }

    public void onAgentDisabled() {
        IAgentKernel kernel = kernel();
        // Does nothing when no kernel is running.
        if (kernel != null) {
            kernel.getLifeCycleManager().disableServices();
        }
    }

    public void onAgentEnabled(RegistrationState.State registrationState, Logger logger) {
        IAgentKernel kernel = kernel();
        if (kernel != null) {
            // Logs only when there is a kernel to enable; the registration state is not used.
            logger.info("agent enabled");
            kernel.getLifeCycleManager().enableServices();
        }
    }

    private static IAgentKernel kernel() {
        JavaAgent agent = JavaAgent.getInstance();
        IAgentKernel kernel = agent != null ? agent.getKernel() : null;
        return kernel != null && kernel.getLifeCycleManager() != null ? kernel : null;
    }
}
