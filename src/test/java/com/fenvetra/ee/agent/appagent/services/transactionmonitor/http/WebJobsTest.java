/*
 * Runs the web-facing parts of the agent against an embedded Jetty server. Each request's servlet
 * calls the servlet interceptor as woven code would, so the servlet monitor makes that request a
 * business transaction. The static inTransaction hook lets a test run code inside that transaction
 * on Jetty's thread. Tests use it for exit calls, status changes and socket traffic. The static
 * handler slots and the monitor are shared across the JVM. So most tests drain completed
 * transactions first and reset the hook in a finally block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.ICookie;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WarningCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.EndpointMetricNameBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetricsCollector;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkExitPointService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketInputReadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketInputStreamGetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketOutputStreamGetInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketOutputWriteInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.spi.ControllerResponse;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web jobs on an embedded Jetty: the agent's kernel runs the transaction monitor with the servlet monitor as its
 * servlet entry handler (as the full kernel flavour registers it), and the servlet's service method calls the servlet
 * interceptor as the engine's woven code does. The request handed in is the container's request as the engine leaves
 * it once its class implements IHttpServletRequest (the agent reads a plain container request under hidden names).
 */
class WebJobsTest {

    /**
     * Jetty picks the port at startup, and it is read back into port.
     */
    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    private static ServletInterceptor interceptor;
    private static Server server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");

        // the servlet handler, with the match-point configuration its configuration element gives: discovery on,
        // names by the default scheme (URI with exclusions)
        ServletTransactionMonitor servlets = new ServletTransactionMonitor();
        // Discovery is on, names come from the servlet handler's "default" scheme, and there are
        // no exclude rules.
        AgentMatchPointDiscoveryConfig discovery = new AgentMatchPointDiscoveryConfig(true,
                servlets.getConfig().getNamingScheme("default"), new ExcludeRule[0], Logger.getLogger(WebJobsTest.class));
        DiscoveryNamingConfig naming = new DiscoveryNamingConfig();
        naming.setNamingSchemeType("default");
        discovery.setNamingConfig(naming);
        servlets.setMatchPointConfig(new TransactionMatchPointConfig(true, discovery, null));
        // The servlet monitor fills the SERVLET entry slot and a network exit service fills the
        // NETWORK exit slot. Both must be set before the services start.
        TransactionMonitorService3.entryPointHandlers[TransactionEntryPointType.SERVLET.ordinal()] = servlets;
        TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.NETWORK.ordinal()] = new NetworkExitPointService();

        monitor = agent.startServices("snapshot", "transactionmonitor");
        // One interceptor instance is shared by every request the servlet handles.
        interceptor = new ServletInterceptor();

        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/shop");
        // The EUM filter wraps every REQUEST dispatch ahead of the servlet, so it sees the page
        // the servlet writes.
        context.addFilter(new FilterHolder(new EUMInjectedFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new Monitored()), "/*");
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // Jetty stops first, so no request is still using the monitor while the kernel stops.
        server.stop();
        agent.stop();
    }

    /** What the application does inside its request's transaction. */
    private static volatile Runnable inTransaction;

    /** The application's servlet, its service method woven with the servlet interceptor. */
    public static class Monitored extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The container's request is wrapped so it implements IHttpServletRequest, which is
            // the type the interceptor receives.
            Object[] params = {new WovenRequest(req), resp};
            Object state = interceptor.onMethodBeginTracked(this, Monitored.class.getName(), "service", params, 0);
            // The hook is read once into a local, since a test may clear it at any time. It is
            // volatile because the test thread sets it and Jetty's thread runs it.
            Runnable work = inTransaction;
            if (work != null) {
                work.run();
            }
            // An HTML page with a head element, which the EUM test checks for the injected script.
            resp.setContentType("text/html");
            resp.getWriter().write("<html><head><title>shop</title></head><body>cart</body></html>");
            // The transaction ends only after the body is written and any hook has run.
            interceptor.onMethodEndTracked(state, this, Monitored.class.getName(), "service", params, null, null, 0);
        }
    }

    /** The container's request once the engine made its class implement IHttpServletRequest. */
    static class WovenRequest extends HttpServletRequestWrapper implements IHttpServletRequest {
        WovenRequest(HttpServletRequest request) {
            super(request);
        }

        /**
         * Returns no cookies.
         */
        public ICookie[] getCookiesAsICookies() {
            return null;
        }
    }

    /**
     * Fetches a path from the embedded server and returns the whole body decoded as UTF-8.
     */
    private static String get(String path) throws IOException {
        try (InputStream in = new URL("http://localhost:" + port + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the stream returns -1 at its end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** A servlet request is a business transaction named by its URI, ended when the servlet returns. */
    @Test
    void servletRequestIsATransactionNamedByItsUri() throws Exception {
        // Drains completions from earlier tests, so only this request's transaction is in the
        // list.
        monitor.takeCompleted();
        get("/shop/cart?id=1");
        List<TransactionContext5> completed = monitor.takeCompleted();
        assertTrue(!completed.isEmpty(), "a transaction ended");
        TransactionContext5 transaction = completed.get(0);
        // The query string is dropped, so "/shop/cart?id=1" is named "/shop/cart".
        assertEquals("/shop/cart", transaction.getBusinessTransaction().getName());
        assertEquals(TransactionEntryPointType.SERVLET, transaction.getBusinessTransaction().getEntryPointType());
    }

    /** The URI naming scheme excludes a URI of 43 characters or more: no transaction. */
    @Test
    void namingRuleExcludesALongUri() throws Exception {
        // This path is 46 characters long, and the test expects it to produce no transaction at
        // all.
        monitor.takeCompleted();
        get("/shop/catalogue/department/aisle/shelf/item/42");
        assertEquals(Collections.emptyList(), monitor.takeCompleted());
    }

    /** With EUM enabled by the controller's configuration, an HTML page goes out with the script after its head tag. */
    @Test
    void eumScriptIsInjectedIntoAnHtmlPage() throws Exception {
        // A controller reply that enables EUM and carries an injected script template. The
        // template is XML-escaped, so it parses to <script>window.eum={}</script>.
        String reply = "<request><a n=\"success\">true</a><e n=\"applicationConfiguration\"><e n=\"eumConfiguration\">"
                + "<a n=\"enabled\">true</a><a n=\"eumCloudApplicationKey\">AK-1</a>"
                + "<a n=\"injectedJSTemplate\">&lt;script&gt;window.eum={}&lt;/script&gt;</a></e></e></request>";
        // Updates the EUM config singleton, so every later request in the JVM is affected too.
        EumConfigManager.getInstance().updateRules(
                KernelServices.getInstance().parseConfigResponse(new ControllerResponse(200, reply, null), null));
        String page = get("/shop/home");
        // The script is placed directly after <head>, ahead of the page's own title.
        assertTrue(page.startsWith("<html><head><script>window.eum={}</script><title>"), page);
    }

    /**
     * The controller's service-endpoint rule for servlets (named by the default URI scheme): a request's URI is a
     * service endpoint; once the store's registration task has the controller's id for it, a request records one call
     * in the endpoint's calls-per-minute metric.
     */
    @Test
    void servletRequestRecordsItsServiceEndpointCall() throws Exception {
        // A service-endpoint rule for SERVLET entry points with default naming, with discovery
        // turned on.
        String reply = "<request><a n=\"success\">true</a><a n=\"serviceEndpointTimestamp\">1</a>"
                + "<e n=\"serviceEndpointMatchConfig\"><a n=\"enabled\">true</a><a n=\"entryPointType\">SERVLET</a>"
                + "<e n=\"discoveryConfig\"><a n=\"enabled\">true</a><e n=\"namingConfig\">"
                + "<a n=\"namingSchemeType\">default</a></e></e></e></request>";
        TransactionMonitorService3.getTransactionConfig().updateRules(
                KernelServices.getInstance().parseConfigResponse(new ControllerResponse(200, reply, null), null));
        get("/shop/orders"); // the endpoint is queued for registration with the controller
        // The store behind the service-endpoint cache is a WarningCounter.
        WarningCounter registrations = ((ServiceEndpointCache) monitor.getServiceEndpointStore()).getStore();
        // Finds the flush task class in WarningCounter's package by swapping in its name. Its
        // constructor is not public, so setAccessible is needed before the task can be run
        // directly instead of waiting for the schedule.
        Constructor<?> flush = Class.forName(WarningCounter.class.getName().replace("WarningCounter", "WarningFlushTask"))
                .getDeclaredConstructor(WarningCounter.class, WarningCounter.class);
        flush.setAccessible(true);
        ((Task) flush.newInstance(registrations, registrations)).run(); // the store's scheduled registration task
        // A one-element array lets the lambda hand the collector back to the test thread.
        ServiceEndpointMetricsCollector[] collector = new ServiceEndpointMetricsCollector[1];
        try {
            // Runs on Jetty's thread inside the second request's transaction, so the thread
            // context is that request's.
            inTransaction = () -> collector[0] = monitor.getThreadContext().getEndpointCollector();
            get("/shop/orders");
        } finally {
            inTransaction = null;
        }
        assertNotNull(collector[0], "the request collects its endpoint's metrics");
        assertEquals("/shop/orders", collector[0].getEndpoint().getName());
        // Exactly one call per minute is recorded under the endpoint's id, from the second
        // request.
        assertEquals(1, monitor.getServiceContext().getAgentContext().getMetricCollector().lookup(new EndpointMetricNameBuilder(
                collector[0].getEndpoint().getId(), BTPerformanceCounterType.CALLS_PER_MIN).build()).getCount());
    }

    /**
     * An HttpClient 4 call (execute(HttpHost, HttpRequest, HttpContext)) made in a transaction gets the exit call's
     * correlation header in its request (outside a transaction the header would say there is none).
     */
    @Test
    void httpClientCallCarriesTheCorrelationHeader() throws Exception {
        ApacheHttp4TransactionDecorator decorator = new ApacheHttp4TransactionDecorator();
        HttpHost host = new HttpHost("localhost", port, "http");
        HttpGet payment = new HttpGet("/shop/pay?order=7");
        // Closing the client at the end of the block releases its resources. The request itself is
        // never actually sent.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            inTransaction = () -> {
                Object[] params = {host, payment, null};
                // Only the decorator's begin and end run. The header is written into the HttpGet
                // object, which is checked afterwards.
                Object state = decorator.onMethodBeginTracked(client, client.getClass().getName(), "execute", params, 3);
                decorator.onMethodEndTracked(state, client, client.getClass().getName(), "execute", params, null, null, 3);
            };
            get("/shop/checkout");
        } finally {
            inTransaction = null;
        }
        Header header = payment.getFirstHeader(HttpCorrelationHeader.HEADER_NAME);
        assertNotNull(header, "correlation header written");
        // A value other than the no-correlation marker shows the header belongs to a real exit
        // call in a transaction.
        assertNotEquals(TransactionDefinitionSet.getNoCorrelationHeader(), header.getValue());
    }

    /**
     * A JDK URL connection opened in a transaction: the decorator writes the exit call's correlation header into
     * its request before it is sent.
     */
    @Test
    void urlConnectionCallCarriesTheCorrelationHeader() throws Exception {
        // openConnection does not connect, so request properties can still be set and read.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/shop/pay?order=8").openConnection();
        HttpClientTransactionDecorator decorator = new HttpClientTransactionDecorator();
        String name = HttpURLConnection.class.getName();
        try {
            inTransaction = () -> {
                // Begin and end are run around "connect" with no arguments. The test itself never
                // connects the URL connection.
                Object state = decorator.onMethodBeginTracked(connection, name, "connect", new Object[0], 0);
                decorator.onMethodEndTracked(state, connection, name, "connect", new Object[0], null, null, 0);
            };
            get("/shop/checkout");
        } finally {
            inTransaction = null;
        }
        String header = connection.getRequestProperty(HttpCorrelationHeader.HEADER_NAME);
        assertNotNull(header, "correlation header written");
        assertNotEquals(TransactionDefinitionSet.getNoCorrelationHeader(), header);
    }

    /** An error status (500) the application sets on its response flags the request's transaction as an error. */
    @Test
    void errorStatusFlagsTheTransaction() throws Exception {
        // The status interceptor is called with a null target and "Response" as the class name.
        ServletExecutionInterceptor status = new ServletExecutionInterceptor();
        monitor.takeCompleted();
        try {
            inTransaction = () -> {
                // The status code is the only parameter.
                Object[] params = {500};
                Object state = status.onMethodBeginTracked(null, "Response", "setStatus", params, 0);
                status.onMethodEndTracked(state, null, "Response", "setStatus", params, null, null, 0);
            };
            get("/shop/fail");
        } finally {
            inTransaction = null;
        }
        List<TransactionContext5> completed = monitor.takeCompleted();
        assertTrue(!completed.isEmpty(), "a transaction ended");
        // Setting status 500 inside the transaction is expected to leave the completed transaction
        // flagged.
        assertTrue(completed.get(0).isFlagged(), "flagged as an error");
    }

    /**
     * A socket the application opens in a transaction: the streams it hands out are noted as its own, and the
     * bytes written to and read from them are recorded as network calls to the socket's remote end.
     */
    @Test
    void socketCallsInATransactionAreRecorded() throws Exception {
        // One interceptor notes each stream a socket hands out. The write and read interceptors
        // record traffic on those noted streams.
        SocketOutputStreamGetInterceptor outputOf = new SocketOutputStreamGetInterceptor();
        SocketInputStreamGetInterceptor inputOf = new SocketInputStreamGetInterceptor();
        SocketOutputWriteInterceptor write = new SocketOutputWriteInterceptor();
        SocketInputReadInterceptor read = new SocketInputReadInterceptor();
        List<NetworkCall> recorded = new ArrayList<NetworkCall>();
        String name = Socket.class.getName();
        try {
            inTransaction = () -> {
                // The socket's own request reaches this servlet again. Clearing the hook first
                // keeps that nested request from rerunning this lambda.
                inTransaction = null; // the socket's own request to the container runs no work
                // Clears earlier recordings, so only this socket's calls are collected.
                monitor.getNetworkReporter().reset();
                try (Socket socket = new Socket("localhost", port)) {
                    OutputStream out = socket.getOutputStream();
                    // Only the end hook runs. The returned stream is passed in as the result so it
                    // is tied to this socket.
                    outputOf.onMethodEndTracked(null, socket, name, "getOutputStream", new Object[0], null, out, 0);
                    InputStream in = socket.getInputStream();
                    inputOf.onMethodEndTracked(null, socket, name, "getInputStream", new Object[0], null, in, 0);
                    // An HTTP/1.0 request, so the server is expected to close the connection after
                    // its reply.
                    byte[] request = "GET /shop/ping HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
                    out.write(request, 0, request.length);
                    // The arguments mirror write(byte[], int, int) on the stream that was noted
                    // earlier.
                    write.onMethodEndTracked(null, out, "Out", "write", new Object[]{request, 0, request.length}, null, null, 0);
                    byte[] reply = new byte[512];
                    int n = in.read(reply, 0, reply.length);
                    // The byte count returned by read is passed as the call's result.
                    read.onMethodEndTracked(null, in, "In", "read", new Object[]{reply, 0, reply.length}, null, n, 0);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Collected inside the transaction, before the servlet ends it.
                recorded.addAll(monitor.getNetworkReporter().getRecorder().getEntryStore().getCalls());
            };
            get("/shop/checkout");
        } finally {
            inTransaction = null;
        }
        // Exactly two calls, in order: the write, then the read. The read's remote port is Jetty's
        // port.
        assertEquals(2, recorded.size(), recorded.toString());
        assertEquals("write", recorded.get(0).getType());
        assertEquals("read", recorded.get(1).getType());
        assertEquals(port, recorded.get(1).getRemotePort());
    }

    /** With the NETWORK exit type switched off, a socket call is not recorded. */
    @Test
    void switchedOffNetworkExitRecordsNoSocketCall() throws Exception {
        // The NETWORK handler placed in its slot during setup.
        NetworkExitPointService network =
                (NetworkExitPointService) TransactionMonitorService3.exitPointHandlers[TransactionExitPointType.NETWORK.ordinal()];
        // Turned back on in finally, since this shared handler is used by the other tests.
        network.setEnabled(false);
        try (Socket socket = new Socket("localhost", port)) {
            monitor.getNetworkReporter().reset();
            // The target here is the socket itself, and its runtime class name is passed as the
            // class name.
            new SocketOutputWriteInterceptor().onMethodEndTracked(null, socket, name(socket), "write",
                    new Object[]{new byte[]{1, 2}}, null, null, 0);
            // With the exit type off, the entry store's call list is null rather than an empty
            // list.
            assertEquals(null, monitor.getNetworkReporter().getRecorder().getEntryStore().getCalls());
        } finally {
            network.setEnabled(true);
        }
    }

    /**
     * The runtime class name of the target, used as the class name argument for interceptor calls.
     */
    private static String name(Object target) {
        return target.getClass().getName();
    }
}
