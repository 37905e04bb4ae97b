package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.RemoteRef;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The RMI exit job on the JDK's own RMI: a remote object exported in this JVM is called through its stub inside a
 * business transaction of the monitor the kernel started, between the begin and end calls of the JRMP exit
 * interceptor, as the engine's woven code makes them around the stub's remote reference.
 */
class RmiJobsTest {

    /** The remote interface of the example service. */
    public interface Prices extends Remote {
        int price(String item) throws RemoteException;
    }

    static class PriceList implements Prices {
        @Override
        public int price(String item) {
            return item.length();
        }
    }

    private static ControllerStandIn controller;
    private static IAgentKernel kernel;
    private static TransactionMonitor monitor;
    private static PriceList service;

    @BeforeAll
    static void start() throws Exception {
        controller = new ControllerStandIn(0);
        controller.start();
        System.setProperty("fenvetra.controller.port", String.valueOf(controller.getPort()));
        new JavaAgent().initialize(Files.createTempDirectory("agent-install").toString(), null,
                new DefaultAgentBootstrap("appName=shop,tierName=web,nodeName=node-1"), AgentType.APP_AGENT);
        kernel = JavaAgent.getInstance().getKernel();
        ServiceConfigRegistry registry = (ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo();
        registry.addEnabledService("snapshot", SnapshotService.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        registry.addEnabledService("transactionmonitor", TransactionMonitorService3.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        ((LifeCycleManager) kernel.getLifeCycleManager()).startServices(Arrays.asList("snapshot", "transactionmonitor"));
        ((LifeCycleManager) kernel.getLifeCycleManager()).notifyAllServicesStarted();
        monitor = TransactionMonitorService3.getTransactionMonitor();
        monitor.enable(); // one hub per JVM: an earlier test's kernel disabled it when it stopped
        service = new PriceList();
    }

    @AfterAll
    static void stop() throws Exception {
        UnicastRemoteObject.unexportObject(service, true);
        kernel.getLifeCycleManager().shutdown();
        kernel.getConfigManager().shutdown();
        controller.stop();
    }

    /**
     * I1: a remote call made in a business transaction is an exit call of type RMI, reported for resolution under
     * the key its remote reference gives; the same call outside a transaction records nothing. The reference's field
     * names are hidden (README), so the key carries the defaults the code gives an unread reference.
     */
    @Test
    void remoteCallInATransactionIsAnRmiExitCall() throws Exception {
        Prices stub = (Prices) UnicastRemoteObject.exportObject(service, 0);
        RemoteRef ref = ((RemoteObjectInvocationHandler) Proxy.getInvocationHandler(stub)).getRef();
        Method price = Prices.class.getMethod("price", String.class);

        assertEquals(Integer.valueOf(3), call(new JrmpExitPointInterceptor(), ref, stub, price, "tea"));
        assertTrue(rmiCalls().isEmpty(), "no transaction, no exit call");

        AgentBusinessTransaction bt = new AgentBusinessTransaction(2L, TransactionEntryPointType.POJO, "Quote",
                null, new MetricAggregator(null, "test", 2L), null);
        bt.setId(9L);
        TransactionContext5 transaction = monitor.startTransaction(bt);
        try {
            assertEquals(Integer.valueOf(4), call(new JrmpExitPointInterceptor(), ref, stub, price, "milk"));
            assertNull(transaction.getRecord(), "the exit call's record is released when the call ends");
        } finally {
            monitor.clearCurrentTransaction();
        }
        List<ExitCallInfo> calls = rmiCalls();
        assertEquals(1, calls.size(), String.valueOf(calls));
        assertEquals(new RmiCallContext(null, ref).buildKey(org.apache.log4j.Logger.getLogger(getClass())),
                calls.get(0).getDisplayName());
    }

    private static List<ExitCallInfo> rmiCalls() {
        List<ExitCallInfo> calls = new ArrayList<ExitCallInfo>();
        for (ExitCallInfo call : monitor.getExitCallRegistry().getPendingCalls()) {
            if (call.getExitPointType() == TransactionExitPointType.RMI) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** The stub's call between the interceptor's begin and end on its remote reference, as the woven code makes it. */
    private static Object call(AbstractBciInterceptor interceptor, RemoteRef ref, Prices stub, Method method,
                               String item) throws Exception {
        Object[] params = {stub, method, new Object[]{item}, 0L};
        String className = ref.getClass().getName();
        Object state = interceptor.onMethodBeginTracked(ref, className, "invoke", params, 0);
        Object result = null;
        Exception thrown = null;
        try {
            result = stub.price(item);
        } catch (Exception e) {
            thrown = e;
        }
        interceptor.onMethodEndTracked(state, ref, className, "invoke", params, thrown, result, 0);
        if (thrown != null) {
            throw thrown;
        }
        return result;
    }
}
