/*
 * Tests the RMI exit interceptor on a real JRMP stub, the rule sets the RMI exit service binds,
 * and the unbind interceptor's handling of the correlation header. The first test exports
 * PriceList in this JVM, and stop unexports it. The call helper runs the interceptor's begin, the
 * real stub call and its end around the stub's RemoteRef, passing any thrown exception on to end
 * and then out to the caller. The tests read the fixture's pending calls, the engine's interceptor
 * registry and the shared RmiEventSink.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.kernel.FullAppKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.RemoteRef;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    /**
     * The price is the item name's length, so tea costs 3 and milk costs 4.
     */
    static class PriceList implements Prices {
        @Override
        public int price(String item) {
            return item.length();
        }
    }

    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    /**
     * Exported by the first test; stop unexports it with force, which ends calls still in
     * progress.
     */
    private static PriceList service;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        // Snapshot and transaction monitor services, so remote calls can be made inside business
        // transactions.
        monitor = agent.startServices("snapshot", "transactionmonitor");
        service = new PriceList();
    }

    @AfterAll
    static void stop() throws Exception {
        UnicastRemoteObject.unexportObject(service, true);
        agent.stop();
    }

    /**
     * I1: a remote call made in a business transaction is an exit call of type RMI, reported for resolution under
     * the key its remote reference gives; the same call outside a transaction records nothing. The reference's field
     * names are hidden (README), so the key carries the defaults the code gives an unread reference.
     */
    @Test
    void remoteCallInATransactionIsAnRmiExitCall() throws Exception {
        // Port 0 picks an anonymous port; the stub is a dynamic proxy whose invocation handler
        // holds the RemoteRef that the interceptor wraps.
        Prices stub = (Prices) UnicastRemoteObject.exportObject(service, 0);
        RemoteRef ref = ((RemoteObjectInvocationHandler) Proxy.getInvocationHandler(stub)).getRef();
        // Passed in the params array, as RemoteRef.invoke would receive it.
        Method price = Prices.class.getMethod("price", String.class);

        // Outside a transaction the call still returns 3 for tea and reports nothing.
        assertEquals(Integer.valueOf(3), call(new JrmpExitPointInterceptor(), ref, stub, price, "tea"));
        assertTrue(agent.pendingCalls(TransactionExitPointType.RMI).isEmpty(), "no transaction, no exit call");

        // The transaction is current only for the second call; finally clears it.
        TransactionContext5 transaction = KernelFixture.beginTransaction(monitor, 2L, "Quote", 9L);
        try {
            assertEquals(Integer.valueOf(4), call(new JrmpExitPointInterceptor(), ref, stub, price, "milk"));
            assertNull(transaction.getRecord(), "the exit call's record is released when the call ends");
        } finally {
            monitor.clearCurrentTransaction();
        }
        List<ExitCallInfo> calls = agent.pendingCalls(TransactionExitPointType.RMI);
        assertEquals(1, calls.size(), String.valueOf(calls));
        // The expected key comes from a fresh RmiCallContext on the same reference, so the check
        // holds whatever text the key has.
        assertEquals(new RmiCallContext(null, ref).buildKey(org.apache.log4j.Logger.getLogger(getClass())),
                calls.get(0).getDisplayName());
    }

    /**
     * I2: the RMI exit-point service (FullAppKernel's RMI slot), initialised and started as the monitor starts it,
     * starts the RMI rule sets: the JRMP exit, the client correlation injectors and the server-side correlation and
     * entry interceptors stand in the engine's committed bindings.
     */
    @Test
    void startedRmiServiceBindsItsRuleSetsInTheEngine() throws Exception {
        // Empty arrays sized like the monitor's static ones; FullAppKernel fills them, and only
        // the RMI exit slot is used afterwards.
        ExitPointDiscoverer[] exits = new ExitPointDiscoverer[TransactionMonitorService3.exitPointHandlers.length];
        new FullAppKernel().registerTransactionPoints(new EntryPointHandler[TransactionMonitorService3.entryPointHandlers.length],
                exits, new ActiveRequestMap<String, ExitPointDiscoverer>(), monitor);
        ExitPointDiscoverer rmi = exits[TransactionExitPointType.RMI.ordinal()];
        // init and then start, in the order the monitor uses, with the monitor's configuration,
        // engine and snapshot manager.
        rmi.init(monitor.getConfiguration(), agent.kernel.getConfigManager());
        rmi.start(monitor.getBciEngine(), monitor.getSnapshotManager());

        Set<Class<?>> bound = new HashSet<Class<?>>();
        // Collects the interceptor class of every binding; duplicate bindings count once in the
        // set.
        for (InterceptorBinding binding : monitor.getBciEngine().getInterceptorRegistry().getAllBindings()) {
            bound.add(binding.getInterceptorClass());
        }
        // containsAll is used, so bindings from other services in the registry do not fail the
        // test.
        assertTrue(bound.containsAll(Arrays.asList(JrmpExitPointInterceptor.class, RmiIdentityResolver.class,
                RmiHeaderInjector.class, RmiClientCorrelationInterceptor.class, JBossRemoting3CorrelationInterceptor.class,
                WasIiopServerCorrelationInterceptor.class, SpringRmiEntryPointInterceptor.class, RmiUnbindInterceptor.class)),
                String.valueOf(bound));
    }

    /** The unbind interceptor drops, when the remote invocation returns, the header a server interceptor bound. */
    @Test
    void invocationEndUnbindsTheIncomingCorrelation() {
        // Puts the header on the shared sink, as a server-side correlation interceptor would.
        RmiEventSink.getInstance().handleCorrelationHeader("caller-header");
        RmiUnbindInterceptor unbind = new RmiUnbindInterceptor();
        // Begin leaves the header in place; a null target and a one-element argument array are all
        // the interceptor receives.
        Object state = unbind.onMethodBegin(null, "Invoker", "invoke", new Object[1], 0);
        assertEquals("caller-header", RmiEventSink.getInstance().getCorrelationString());
        // End clears the header, so a later invocation does not inherit the caller's correlation.
        unbind.onMethodEnd(state, null, "Invoker", "invoke", new Object[1], null, null, 0);
        assertNull(RmiEventSink.getInstance().getCorrelationString());
    }

    /** The stub's call between the interceptor's begin and end on its remote reference, as the woven code makes it. */
    private static Object call(AbstractBciInterceptor interceptor, RemoteRef ref, Prices stub, Method method,
                               String item) throws Exception {
        // Shaped like RemoteRef.invoke(Remote, Method, Object[], long): stub, method, call
        // arguments and method hash, here 0.
        Object[] params = {stub, method, new Object[]{item}, 0L};
        String className = ref.getClass().getName();
        // Begin and end use the reference as target and invoke as the method name, as the woven
        // code calls them.
        Object state = interceptor.onMethodBeginTracked(ref, className, "invoke", params, 0);
        Object result = null;
        Exception thrown = null;
        // The exception is caught so that end always runs with it; it is rethrown afterwards,
        // otherwise the result is returned.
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
