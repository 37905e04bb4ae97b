/*
 * Runs the web-service client exit interceptor as the engine would, on the four-argument client
 * call, inside a transaction on the fixture's own thread. It checks that the pending web-service
 * exit call is named by the address. Setup starts the snapshot and transaction monitor services
 * and applies the built-in web-service exit definitions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The web-service client exit that WebServiceNamingConfig binds on the JAX-WS and WebLogic clients' four-argument
 * call (address, request, response type, more): called as the engine calls it, in a transaction.
 */
class UriClientExitTest {

    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-8");
        monitor = agent.startServices("snapshot", "transactionmonitor");
        // Applies the single built-in web-service definition set, which gives this exit its
        // configuration.
        new WebServicesConfigurator().configure(
                new TransactionMonitorConfig(Collections.singletonList(ExitCallDefinitions.getWebServiceConfig())), true);
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    /** The request the application hands its client. */
    public static class QuoteRequest {
    }

    /** A client call made in a transaction is a web-service exit call to the address it names. */
    @Test
    void clientCallInATransactionIsAWebServiceExitCall() throws Exception {
        WebServiceExitInterceptor exit = new WebServiceExitInterceptor();
        // Arguments in the bound call's order: address, request, response type and an empty extra
        // array; the target is a plain Object, and only the address shows up in the result.
        MethodExecutionEnvironment call = new MethodExecutionEnvironment(new Object(), "QuotesClient", "post",
                new Object[]{"http://quotes.local:8080/quotes", new QuoteRequest(), String.class, new Object[0]});
        // before and then after run inside the fixture's transaction on a separate thread, with
        // nothing between them.
        KernelFixture.inTransactionOnOwnThread(monitor, 8L, "Quote", 18L, transaction -> {
            exit.beforeExecute(call);
            exit.afterExecute(call);
        });
        List<ExitCallInfo> calls = agent.pendingCalls(TransactionExitPointType.WEB_SERVICE);
        assertEquals(1, calls.size(), String.valueOf(calls));
        // The display name is the address unchanged, with port and path included.
        assertEquals("http://quotes.local:8080/quotes", calls.get(0).getDisplayName());
    }
}
