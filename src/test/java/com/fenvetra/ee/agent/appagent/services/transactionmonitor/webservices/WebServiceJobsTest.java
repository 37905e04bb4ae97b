/*
 * Runs the web-service interceptors against a kernel fixture with the snapshot and transaction
 * monitor services started, and checks three paths. A JAX-WS invoke begins and ends a WEB_SERVICE
 * business transaction. A client call inside a transaction becomes a pending WEB_SERVICE exit
 * call. An Axis header write appends a correlation header. The fixture, monitor and handler are
 * static and shared by every test, and each test calls the interceptors' begin and end hooks
 * directly with parameter arrays built by hand.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web-service jobs: the kernel runs the transaction monitor with the web-service handler as its WEB_SERVICE entry
 * handler (as the full kernel flavour registers it); the web-service interceptors are called as the engine's woven
 * code calls them.
 */
class WebServiceJobsTest {

    /**
     * Shared by all tests; created once in start() and stopped once in stop().
     */
    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    private static WebServicesTransactionService webServices;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        webServices = new WebServicesTransactionService(TransactionMonitorService3.getTransactionMonitor());
        // Installs the handler in the static entry-point table at the WEB_SERVICE ordinal before
        // the services start; nothing here resets the slot afterwards.
        TransactionMonitorService3.entryPointHandlers[TransactionEntryPointType.WEB_SERVICE.ordinal()] = webServices;
        // The monitor returned here is the one every test reads current and completed transactions
        // from.
        monitor = agent.startServices("snapshot", "transactionmonitor");

        // the handler's configuration: discovery on, names by the web-service naming scheme
        AgentMatchPointDiscoveryConfig discovery = new AgentMatchPointDiscoveryConfig(true,
                webServices.getConfig().getNamingScheme("default"), new ExcludeRule[0], Logger.getLogger(WebServiceJobsTest.class));
        // The discovery config takes its naming scheme from the handler's own config, so the
        // handler must be built before this step.
        webServices.onConfigChanged(new TransactionMatchPointConfig(true, discovery, null));
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    /** The JAX-WS RI's invoker as the application's server holds it: it calls the service's method. */
    public static class Invoker {
        /**
         * Same shape as the array the test passes: index 0 is the packet, index 1 the Method,
         * index 2 the argument array.
         */
        public Object invoke(Object packet, Method method, Object... args) throws Exception {
            return method.invoke(new Quotes(), args);
        }
    }

    /** The application's web service. */
    public static class Quotes {
        public int quote(String item) {
            return item.length();
        }
    }

    /**
     * A JAX-WS call served by the invoker is a web-service business transaction named by the web-service naming
     * scheme, ended when the call returns.
     */
    @Test
    void jaxWsCallIsAWebServiceTransaction() throws Exception {
        JaxWsInterceptor entry = new JaxWsInterceptor();
        Invoker invoker = new Invoker();
        Method quote = Quotes.class.getMethod("quote", String.class);
        // Parameters in invoke's order: a plain packet object, the service's Method, and the
        // varargs array holding "tea".
        Object[] params = {new Object(), quote, new Object[]{"tea"}};
        // Taken once up front so that transactions completed by earlier tests are not in the list
        // read at the end.
        monitor.takeCompleted();

        // The begin hook returns a state object that must be passed back to the end hook; between
        // the two, the transaction is current on this thread.
        Object state = entry.onMethodBeginTracked(invoker, Invoker.class.getName(), "invoke", params, 0);
        TransactionContext5 running = monitor.getCurrentTransaction();
        assertNotNull(running, "begun");
        assertEquals(TransactionEntryPointType.WEB_SERVICE, running.getBusinessTransaction().getEntryPointType());
        // the invoker's fields are read under hidden names (README): the name is the service method's
        assertEquals("quote", running.getBusinessTransaction().getName());
        // The real call runs between begin and end, in the order woven code uses; quote("tea")
        // returns 3.
        Object result = invoker.invoke(params[0], quote, "tea");
        // A null throwable and the call's real result are passed, so this ends the transaction
        // normally.
        entry.onMethodEndTracked(state, invoker, Invoker.class.getName(), "invoke", params, null, result, 0);

        assertNull(monitor.getCurrentTransaction(), "ended");
        List<TransactionContext5> completed = monitor.takeCompleted();
        // The running transaction must be among the completed ones once it is no longer current.
        assertTrue(completed.contains(running), String.valueOf(completed));
    }

    /**
     * A web-service call the application makes inside a business transaction is a WEB_SERVICE exit call, named by
     * the web-service backend rule the exit handler was configured with; the same call outside a transaction records
     * nothing. The client's fields are read under hidden names (README), so the call carries the rule's defaults.
     */
    @Test
    void webServiceCallInATransactionIsAnExitCall() throws Exception {
        // Configures the exit handlers with only the built-in web-service definition, so any exit
        // call is named by that rule.
        new WebServicesConfigurator().configure(
                new TransactionMonitorConfig(Collections.singletonList(ExitCallDefinitions.getWebServiceConfig())), true);
        ServiceExitInterceptor exit = new ServiceExitInterceptor();
        MethodExecutionEnvironment call = new MethodExecutionEnvironment(new Object(), "QuotesClient", "quote",
                new Object[]{"tea"});

        // Outside any transaction, this begin and end pair must leave no pending WEB_SERVICE call.
        exit.beforeExecute(call);
        exit.afterExecute(call);
        assertTrue(agent.pendingCalls(TransactionExitPointType.WEB_SERVICE).isEmpty(), "no transaction, no exit call");

        // The fixture runs the body inside a transaction on another thread; the record exists only
        // between beforeExecute and afterExecute.
        KernelFixture.inTransactionOnOwnThread(monitor, 3L, "Quote", 10L, transaction -> {
            exit.beforeExecute(call);
            assertNotNull(transaction.getRecord(), "the call's record while it runs");
            exit.afterExecute(call);
            assertNull(transaction.getRecord(), "released when the call ends");
        });
        // Exactly one pending call: the earlier call made outside a transaction added none.
        assertEquals(1, agent.pendingCalls(TransactionExitPointType.WEB_SERVICE).size(),
                String.valueOf(agent.pendingCalls(TransactionExitPointType.WEB_SERVICE)));
    }

    /**
     * The Axis HTTP sender writing a call's headers inside a business transaction appends the exit call's
     * correlation header to them; outside a transaction it appends the header that says there is none.
     */
    @Test
    void axisHttpCallCarriesTheCorrelationHeader() throws Exception {
        WebServiceHttpCorrelationInterceptor sender = new WebServiceHttpCorrelationInterceptor();
        // Written with no transaction current on the test thread, the buffer must end up holding
        // exactly the no-correlation header.
        StringBuffer outside = new StringBuffer();
        writeHeaders(sender, outside);
        assertEquals(TransactionDefinitionSet.getNoCorrelationHeader(), outside.toString());

        // A one-element array lets the lambda write into a buffer that the test reads after join.
        StringBuffer[] inside = {new StringBuffer()};
        // A separate thread, so the transaction begun there is current only on that thread and
        // never on the test thread.
        Thread request = new Thread(() -> {
            KernelFixture.beginTransaction(monitor, 4L, "Order", 11L);
            try {
                writeHeaders(sender, inside[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                // Cleared in finally, so the thread leaves no current transaction even if writing
                // the headers throws.
                monitor.clearCurrentTransaction();
            }
        });
        request.start();
        // Joining before the asserts makes the other thread's writes to the buffer visible here.
        request.join();
        assertTrue(inside[0].length() > 0, "correlation header written");
        // Non-empty and different from the no-correlation header, so a real correlation header was
        // appended.
        assertNotEquals(TransactionDefinitionSet.getNoCorrelationHeader(), inside[0].toString());
    }

    /** The sender's header writing, between the interceptor's begin and end as the woven code makes them. */
    private static void writeHeaders(WebServiceHttpCorrelationInterceptor sender, StringBuffer headers) throws Exception {
        // The header buffer is at index 3, after two plain objects and the target URL, and is
        // followed by host and port; the interceptor appends to that buffer.
        Object[] params = {new Object(), new Object(), new URL("http://localhost:8080/axis/services/Quotes"), headers,
                "localhost", 8080};
        // The sender itself is passed as the invoked object with HTTPSender as the class name;
        // begin's state goes straight to end with no result.
        Object state = sender.onMethodBeginTracked(sender, "HTTPSender", "writeHeaders", params, 0);
        sender.onMethodEndTracked(state, sender, "HTTPSender", "writeHeaders", params, null, null, 0);
    }
}
