/*
 * Checks that the webMethods HTTP client interceptor, which the web-services configurator binds
 * once the web-service handler's configuration is switched on, reports an HTTP exit call named by
 * host and port. Setup lets the full kernel fill local handler arrays and puts a web-service
 * handler in the static entry slot before the services start. It then switches that handler's
 * configuration on, installs the full kernel's HTTP exit handler and has the controller discover
 * HTTP backends. Teardown empties both static slots.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.FullAppKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The webMethods Integration Server's configurator (TransactionMonitorWebServicesConfigurator), run by the web-service
 * monitor when the transaction monitor starts with the web-service handler in its slot; the HTTP exit handler is the
 * full kernel's, in its slot.
 */
class WebMethodsClientExitTest {

    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-9");
        // Local arrays for the full kernel to fill; only the HTTP exit handler is later copied
        // into the static slots.
        ExitPointDiscoverer[] exits = new ExitPointDiscoverer[TransactionMonitorService3.exitPointHandlers.length];
        new FullAppKernel().registerTransactionPoints(new EntryPointHandler[TransactionMonitorService3.entryPointHandlers.length],
                exits, new ActiveRequestMap<String, ExitPointDiscoverer>(), TransactionMonitorService3.getTransactionMonitor());
        // Built on the shared monitor and placed in the static entry slot before startServices, so
        // the started monitor includes it.
        WebServicesTransactionService webServices = new WebServicesTransactionService(TransactionMonitorService3.getTransactionMonitor());
        TransactionMonitorService3.entryPointHandlers[TransactionEntryPointType.WEB_SERVICE.ordinal()] = webServices;
        monitor = agent.startServices("snapshot", "transactionmonitor");
        // the handler's configuration switched on (the controller's default leaves it off): its installers run
        webServices.onConfigChanged(new TransactionMatchPointConfig(true, new AgentMatchPointDiscoveryConfig(true,
                webServices.getConfig().getNamingScheme("default"), new ExcludeRule[0],
                Logger.getLogger(WebMethodsClientExitTest.class)), null));
        // Installed after the configurator has run and before HTTP backend discovery, so the
        // client call below can be reported.
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.HTTP.ordinal()] = exits[TransactionExitPointType.HTTP.ordinal()];
        agent.discoverBackends("HTTP", "HTTP");
    }

    @AfterAll
    static void stop() {
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.HTTP.ordinal()] = null;
        TransactionMonitorService3.entryPointHandlers[TransactionEntryPointType.WEB_SERVICE.ordinal()] = null;
        agent.stop();
    }

    /**
     * The HTTP client call the configurator binds (its binding stands in the engine's registry), made in a transaction
     * with the URL it is handed, is an HTTP exit call to that URL's host and port.
     */
    @Test
    void httpClientCallIsAnExitCallToItsUrl() throws Exception {
        InterceptorBinding binding = null;
        // Scans every binding and keeps the last one whose class is the webMethods interceptor,
        // comparing Class objects by identity.
        for (InterceptorBinding bound : monitor.getBciEngine().getInterceptorRegistry().getAllBindings()) {
            if (bound.getInterceptorClass() == WebMethodsHttpClientInterceptor.class) {
                binding = bound;
            }
        }
        assertNotNull(binding, "bound");
        // A fresh instance of the bound class; Class.newInstance needs an accessible no-argument
        // constructor.
        AbstractBciInterceptor client = (AbstractBciInterceptor) binding.getInterceptorClass().newInstance();
        Object httpClient = new Object();
        // The URL comes first, followed by two placeholder objects; only the first parameter
        // carries an address.
        Object[] params = {"http://orders.local:5555/invoke/orders", new Object(), new Object()};
        // Begin and end use a plain object as the client and pass no exception and no result,
        // inside the fixture's transaction on its own thread.
        KernelFixture.inTransactionOnOwnThread(monitor, 9L, "Order", 19L, transaction -> {
            Object state = client.onMethodBeginTracked(httpClient, "HttpClient", "post", params, 0);
            client.onMethodEndTracked(state, httpClient, "HttpClient", "post", params, null, null, 0);
        });
        List<String> names = new ArrayList<String>();
        for (ExitCallInfo call : agent.pendingCalls(TransactionExitPointType.HTTP)) {
            names.add(call.getDisplayName());
        }
        assertEquals(1, names.size(), String.valueOf(names));
        assertEquals("orders.local:5555", names.get(0));
    }
}
