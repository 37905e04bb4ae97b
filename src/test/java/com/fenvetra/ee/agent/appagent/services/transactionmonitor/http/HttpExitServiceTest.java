package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.FullAppKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseContextCloneInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTTP exit handler as the full kernel flavour registers it in its HTTP slot: the controller's HTTP backend rules
 * reach the HTTP exit calls' backend resolution through it.
 */
class HttpExitServiceTest {

    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-6");
        ExitPointDiscoverer[] exits = new ExitPointDiscoverer[TransactionMonitorService3.exitPointHandlers.length];
        new FullAppKernel().registerTransactionPoints(new EntryPointHandler[TransactionMonitorService3.entryPointHandlers.length],
                exits, new ActiveRequestMap<String, ExitPointDiscoverer>(), TransactionMonitorService3.getTransactionMonitor());
        monitor = agent.startServices("snapshot", "transactionmonitor");
        // put in its slot once the monitor has started: its start stops at a hidden match type (README)
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.HTTP.ordinal()] = exits[TransactionExitPointType.HTTP.ordinal()];
    }

    @AfterAll
    static void stop() {
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.HTTP.ordinal()] = null;
        agent.stop();
    }

    /** With the controller's HTTP backend rule, an HttpClient 4 call made in a transaction is an HTTP exit call to host:port. */
    @Test
    void httpClientCallIsAnExitCallToItsBackend() throws Exception {
        agent.discoverBackends("HTTP", "HTTP");
        ApacheHttp4TransactionDecorator decorator = new ApacheHttp4TransactionDecorator();
        HttpHost host = new HttpHost("payments.local", 8443, "https");
        HttpGet payment = new HttpGet("/pay?order=7");
        KernelFixture.inTransactionOnOwnThread(monitor, 6L, "Checkout", 16L, transaction -> {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                Object[] params = {host, payment, null};
                Object state = decorator.onMethodBeginTracked(client, client.getClass().getName(), "execute", params, 3);
                decorator.onMethodEndTracked(state, client, client.getClass().getName(), "execute", params, null, null, 3);
            }
        });
        List<String> names = new ArrayList<String>();
        for (ExitCallInfo call : monitor.getExitCallRegistry().getPendingCalls()) {
            if (call.getExitPointType() == TransactionExitPointType.HTTP) {
                names.add(call.getDisplayName());
            }
        }
        assertTrue(names.contains("payments.local:8443"), String.valueOf(names));
    }

    static class AsyncRequest {
        private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }

    /**
     * An asynchronous client's request whose header map holds lists gets the correlation header as a list, also while
     * the map is empty.
     */
    @Test
    void correlationHeaderGoesIntoAnEmptyMapOfListsAsAList() {
        AsyncRequest request = new AsyncRequest();
        AsyncHttpRequestHelper.addCorrelationHeader(Logger.getLogger(getClass()), request, "ctx");
        assertEquals(Collections.singletonList("ctx"), request.headers.get(HttpCorrelationHeader.HEADER_NAME));
    }

    /**
     * A message-context clone that ends by an exception returns no context: its end, with the agent's unnamed logger
     * (JavaAgent.configureLogging) at debug, keeps the original context on none.
     */
    @Test
    void contextCloneThatThrowsEndsQuietly() {
        Logger agentLog = Logger.getLogger("");
        Level level = agentLog.getLevel();
        agentLog.setLevel(Level.DEBUG);
        try {
            new SynapseContextCloneInterceptor().onMethodEndTracked(null, this, "MessageContext", "clone",
                    new Object[]{new Object()}, new IllegalStateException("clone failed"), null, 0);
        } finally {
            agentLog.setLevel(level);
        }
    }
}
