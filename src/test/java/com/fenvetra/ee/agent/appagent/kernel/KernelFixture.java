/*
 * Brings up a ControllerStandIn on a port of its choosing and points the agent at it through a
 * system property. It then initializes a JavaAgent with a fresh temporary install directory and
 * keeps that agent's kernel. Tests construct a fixture, call startServices, use the static helpers
 * to run transactions and interceptor calls, and finally call stop. The instance helpers reach the
 * monitor through TransactionMonitorService3's static accessor, so they act on that shared
 * monitor, not on anything this fixture holds.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import stubs.controller.ControllerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test fixture: the controller stand-in on a free port and the agent's kernel started against it as the premain does
 * (JavaAgent.initialize). The kernel's service list is hidden, so the services are started as the kernel would
 * start them: ServiceConfigRegistry.addEnabledService, then the LifeCycleManager.
 */
public final class KernelFixture {

    /** The services the tests start, by the names the kernel knows them by. */
    private static final Map<String, String> SERVICE_CLASSES = new HashMap<String, String>();

    static {
        SERVICE_CLASSES.put("snapshot", SnapshotService.class.getName());
        SERVICE_CLASSES.put("transactionmonitor", TransactionMonitorService3.class.getName());
    }

    public final ControllerStandIn controller;
    public final Path installDir;
    public final IAgentKernel kernel;

    /** Starts the stand-in and a kernel with these agent arguments ("appName=..,tierName=..,nodeName=.."). */
    public KernelFixture(String agentArguments) throws Exception {
        // Port 0 lets the controller pick a free port, which getPort reads back once start has
        // run.
        controller = new ControllerStandIn(0);
        controller.start();
        // Set before the agent is initialized, so anything read during its start sees this port;
        // stop never clears it, and the next fixture overwrites it.
        System.setProperty("fenvetra.controller.port", String.valueOf(controller.getPort()));
        // Each fixture gets its own install directory, and its agent log is read from
        // logs/agent.log below it.
        installDir = Files.createTempDirectory("agent-install");
        new JavaAgent().initialize(installDir.toString(), null, new DefaultAgentBootstrap(agentArguments),
                AgentType.APP_AGENT);
        // The kernel is taken from JavaAgent.getInstance(), not from the JavaAgent constructed on
        // the line above.
        kernel = JavaAgent.getInstance().getKernel();
    }

    /**
     * Enables the named services and starts them as the kernel would, then tells them that all have started. Returns
     * the transaction monitor, enabled: it is one per JVM, and an earlier test's kernel disabled it when it stopped.
     */
    public TransactionMonitor startServices(String... names) throws StartException {
        // The cast relies on the config manager's bootstrap info being a ServiceConfigRegistry;
        // each name is registered before startServices is asked to start it.
        ServiceConfigRegistry registry = (ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo();
        for (String name : names) {
            // A name missing from SERVICE_CLASSES registers a null class name. The first set holds
            // the services this one needs started first, as KernelStartTest uses it; here it is
            // empty, so no ordering is imposed.
            registry.addEnabledService(name, SERVICE_CLASSES.get(name), new HashSet<String>(), new HashSet<String>(),
                    null, null, null, null);
        }
        LifeCycleManager lifeCycleManager = (LifeCycleManager) kernel.getLifeCycleManager();
        lifeCycleManager.startServices(Arrays.asList(names));
        // Runs only after startServices has returned for every name, so each service's
        // allServicesStarted hook sees the whole set already started.
        lifeCycleManager.notifyAllServicesStarted();
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        monitor.enable();
        return monitor;
    }

    /** The controller's backend discovery configuration for one exit-point type: discovery on, no identity options. */
    public void discoverBackends(String name, String exitPointType) {
        // Builds the config a controller would send, with discovery on and zero identity options
        // and conditions, then hands it to the live monitor's backend registry together with the
        // service's static handler maps.
        BackendDiscoveryConfig config = new BackendDiscoveryConfig();
        config.setName(name);
        config.setExitPointType(exitPointType);
        config.setDiscoveryEnabled(true);
        config.setIdentityOptions(new BackendIdentityOption[0]);
        config.setDiscoveryConditions(new BackendDiscoveryCondition[0]);
        TransactionMonitorService3.getTransactionMonitor().getBackendRegistry().applyDiscoveryConfigs(
                Collections.singleton(config), TransactionMonitorService3.exitPointHandlers,
                TransactionMonitorService3.namedHandlers);
    }

    /** The exit calls of this type that wait for the controller to resolve their backend. */
    public List<ExitCallInfo> pendingCalls(TransactionExitPointType type) {
        // Returns a fresh list, empty when no pending call has this type, so the caller may keep
        // it while the registry changes.
        List<ExitCallInfo> calls = new ArrayList<ExitCallInfo>();
        for (ExitCallInfo call : TransactionMonitorService3.getTransactionMonitor().getExitCallRegistry().getPendingCalls()) {
            if (call.getExitPointType() == type) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** The controller's node-resolution reply for a pending call, as the registry's refresh hands it on. */
    public void resolveBackend(ExitCallInfo call, long backendId) {
        List<NameValuePair> properties = new ArrayList<NameValuePair>();
        // Copies the call's identifying properties into name-value pairs, so the resolution
        // carries the same identity the call was registered with; the map's iteration order
        // decides the order of the pairs.
        for (Map.Entry<String, String> property : call.getIdentifyingProperties().entrySet()) {
            properties.add(new NameValuePair(property.getKey(), property.getValue()));
        }
        // A single-entry map from the given backend id to the resolution is the batch form that
        // addResolutions takes.
        TransactionMonitorService3.getTransactionMonitor().getExitCallRegistry().addResolutions(Collections.singletonMap(
                backendId, new NodeResolutionInfo(call.getExitPointType(), call.getExitPointSubtype(),
                        properties.toArray(new NameValuePair[0]))));
    }

    /** Begins a POJO business transaction with the given registered id on this thread, as an entry point would. */
    public static TransactionContext5 beginTransaction(TransactionMonitor monitor, long id, String name, long registeredId) {
        // The constructor id is also used for the MetricAggregator; setId then gives the
        // transaction registeredId before startTransaction begins it on the calling thread.
        AgentBusinessTransaction bt = new AgentBusinessTransaction(id, TransactionEntryPointType.POJO, name,
                null, new MetricAggregator(null, "test", id), null);
        bt.setId(registeredId);
        return monitor.startTransaction(bt);
    }

    /** What a test runs inside a business transaction. */
    public interface TransactionBody {
        void run(TransactionContext5 transaction) throws Exception;
    }

    /**
     * Runs the body on a thread of its own, as the application's request thread, inside a POJO business transaction
     * begun and cleared there; a failure of the body fails the caller.
     */
    public static void inTransactionOnOwnThread(final TransactionMonitor monitor, final long id, final String name,
                                                final long registeredId, final TransactionBody body) throws InterruptedException {
        // A one-element array carries the failure out of the lambda, which can only capture
        // effectively final locals; join below makes the write visible to this thread.
        final Throwable[] failure = new Throwable[1];
        Thread request = new Thread(() -> {
            try {
                TransactionContext5 transaction = beginTransaction(monitor, id, name, registeredId);
                try {
                    body.run(transaction);
                } finally {
                    // Clearing in finally runs whether the body returns or throws, so no
                    // transaction stays current on the request thread.
                    monitor.clearCurrentTransaction();
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        request.start();
        request.join();
        if (failure[0] != null) {
            // Wrapping in AssertionError lets a checked exception from the body leave a method
            // that declares only InterruptedException.
            throw new AssertionError(failure[0]);
        }
    }

    /** A call between its interceptor's begin and end, as the woven code makes it; its exception is rethrown. */
    public static Object call(AbstractBciInterceptor interceptor, Object target, String method, Object[] params,
                              Callable<?> call) throws Exception {
        // The class name passed to both hooks is the runtime class of target, not any declared
        // type.
        String className = target.getClass().getName();
        Object state = interceptor.onMethodBeginTracked(target, className, method, params, 0);
        Object result = null;
        Exception thrown = null;
        // Only Exception is caught, so the end hook runs after a normal return or an exception and
        // receives the state that begin returned.
        try {
            result = call.call();
        } catch (Exception e) {
            thrown = e;
        }
        // End runs before the rethrow, so the interceptor sees the exception, or the result when
        // there is none.
        interceptor.onMethodEndTracked(state, target, className, method, params, thrown, result, 0);
        if (thrown != null) {
            throw thrown;
        }
        return result;
    }

    /** Stops the kernel, then the stand-in. */
    public void stop() {
        // The life-cycle manager shuts down before the config manager, and the controller keeps
        // running until both have finished.
        kernel.getLifeCycleManager().shutdown();
        kernel.getConfigManager().shutdown();
        controller.stop();
    }
}
