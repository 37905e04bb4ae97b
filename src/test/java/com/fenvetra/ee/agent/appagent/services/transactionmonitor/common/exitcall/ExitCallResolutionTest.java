package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigChangeEventImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.WebMethodsBrokerBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.WebMethodsBrokerTransactionState;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.LoggerAdapter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Backend resolution of an exit call: a custom exit call made through the demarcator API inside a business
 * transaction, in the transaction monitor started by the kernel, meets an unknown backend and waits for the
 * controller; the controller's configuration reply resolves it to another tier, and the call's processor binds the
 * next call to that backend to the tier.
 */
class ExitCallResolutionTest {

    private static final AgentLogger LOG = new LoggerAdapter(java.util.logging.Logger.getLogger("test"));
    private static final long BACKEND_ID = 42L;

    private static KernelFixture agent;
    private static TransactionMonitor monitor;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=orders,nodeName=node-1");
        monitor = agent.startServices("snapshot", "transactionmonitor");
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    @Test
    void customExitCallIsResolvedByTheControllersReply() throws Exception {
        Map<String, String> backend = new LinkedHashMap<String, String>();
        backend.put("host", "stock.internal");
        backend.put("queue", "reservations");

        customExitCall(backend);
        List<ExitCallInfo> pending = new ArrayList<ExitCallInfo>();
        for (ExitCallInfo call : monitor.getExitCallRegistry().getPendingCalls()) {
            if (call.getIdentifyingProperties().equals(backend)) {
                pending.add(call);
            }
        }
        assertEquals(1, pending.size(), "the call waits for the controller: " + pending);
        ExitCallInfo info = pending.get(0);
        assertEquals(TransactionExitPointType.CUSTOM, info.getExitPointType());

        // the controller resolves the backend to another tier's component, as its configuration reply does
        String node = agent.kernel.getConfigManager().getIConfigChannel().getNodeIDString();
        long tier = agent.kernel.getConfigManager().getIConfigChannel().getComponentID() + 100;
        StringBuilder properties = new StringBuilder();
        for (Map.Entry<String, String> p : backend.entrySet()) {
            properties.append("<e n=\"properties\"><a n=\"class\">").append(NameValuePair.class.getName())
                    .append("</a><a n=\"name\">").append(p.getKey())
                    .append("</a><a n=\"value\">").append(p.getValue()).append("</a></e>");
        }
        post("/standin/config/" + node, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
                + "<e n=\"appAgentExitCallInfo\"><e n=\"exitCallInfo\"><e n=\"resolutionInfo\">"
                + "<a n=\"id\">" + BACKEND_ID + "</a><a n=\"applicationComponentId\">" + tier + "</a>"
                + "<e n=\"resolutionInfo\"><a n=\"exitPointType\">" + info.getExitPointType() + "</a>"
                + "<a n=\"exitPointSubtype\">" + info.getExitPointSubtype() + "</a>" + properties
                + "</e></e></e></e></request>");
        ConfigChangeEvent poll = new ConfigChangeEvent(LOG, "127.0.0.1", agent.controller.getPort(), "");
        poll.setNodeId(node);
        // the listener the service registers with the configuration channel for backend resolutions
        new AppAgentExitCallResolver(monitor.getExitCallRegistry()).updateRules(new ConfigChangeEvent(poll.send(), LOG));

        // the call's processor, as the custom exit call handler makes it, now names its record by the resolved tier
        TransactionRecord next = new TransactionRecord();
        new PropertyMapExitCall(new MethodExecutionEnvironment(this, "Stock", "reserve", new Object[0]), backend,
                "reserve", TransactionExitPointType.CUSTOM).processExitCall(this, "Stock", "reserve", new Object[0], null,
                null, next, "host:stock.internalqueue:reservations");
        assertEquals(String.valueOf(tier), next.getName2(), "the call goes to the tier the backend resolved to");
        assertNull(next.getExitCallInfo(), "a resolved call is not registered for resolution again");
    }

    /** One custom exit call through the demarcator API in a business transaction. */
    private static void customExitCall(Map<String, String> backend) {
        KernelFixture.beginTransaction(monitor, 2L, "Reserve stock", 8L);
        try {
            String header = TransactionMonitorService3.getDemarcator().beginExternalCall(backend, "reserve", true);
            assertNotNull(header, "the correlation header for the downstream tier");
            TransactionMonitorService3.getDemarcator().endExternalCall(true, null);
        } finally {
            monitor.clearCurrentTransaction();
        }
    }

    /** The methods custom exit calls leave through (their argument names the backend) and the one that receives. */
    static class Shipping {
        void send(String destination) {
        }

        void hand(Object task) {
        }

        void receive(Object task) {
        }
    }

    /**
     * The exit-call rules of the transaction-detection configuration, received by the service, stand in the engine's
     * registry: the terminal rule's method called in a transaction is a CUSTOM exit call to the backend its argument
     * names; the other rule's call hands its correlation on with the argument (the receiver reads it there: the
     * header's field names are hidden, so it can't be read back here).
     */
    @Test
    void exitCallRulesOfTheDetectionConfigurationAreBoundAndRecorded() throws Exception {
        String shipping = "class=\"" + Shipping.class.getName() + "\" param-index=\"0\" match-type=\"matches_class\"";
        Element config = XmlUtil.parse("<transactionmonitor><exit-call-rules>"
                + "<exit " + shipping + " method=\"send\" terminal=\"true\"/><exit " + shipping + " method=\"hand\"/>"
                + "<receiver " + shipping + " method=\"receive\"/></exit-call-rules></transactionmonitor>").getDocumentElement();
        TransactionMonitorService3.getInstance().elementReceived(new ConfigChangeEventImpl(config));

        Map<Class<?>, AbstractBciInterceptor> bound = new LinkedHashMap<Class<?>, AbstractBciInterceptor>();
        for (InterceptorBinding binding : monitor.getBciEngine().getInterceptorRegistry().getAllBindings()) {
            Class<?> bindingClass = binding.getInterceptorClass();
            if (bindingClass.getPackage() == ExitInterceptor.class.getPackage()) {
                bound.put(bindingClass, (AbstractBciInterceptor) bindingClass.newInstance());
            }
        }
        Object task = new Object();
        KernelFixture.inTransactionOnOwnThread(monitor, 3L, "Ship", 9L, transaction -> {
            KernelFixture.call(bound.get(ExitInterceptor.class), new Shipping(), "send", new Object[]{"dispatch-queue"}, () -> null);
            KernelFixture.call(bound.get(EntryInterceptor.class), new Shipping(), "hand", new Object[]{task}, () -> null);
        });
        List<ExitCallInfo> calls = new ArrayList<ExitCallInfo>();
        for (ExitCallInfo call : agent.pendingCalls(TransactionExitPointType.CUSTOM)) {
            if (call.getIdentifyingProperties().containsValue("dispatch-queue")) {
                calls.add(call);
            }
        }
        assertEquals(1, calls.size(), "the exit call to the argument's backend: " + calls);

        assertNotNull(ObjectNameResolver.resolveName(task), "the correlation rides on the handed-on argument");
        assertNotNull(bound.get(CustomReceiverExitCallInterceptor.class), "the receiver rule's binding");
    }

    private static void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + agent.controller.getPort() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** An incoming header that names no exit point (none can be read: the field names are hidden) is not correlated. */
    @Test
    void incomingHeaderWithoutExitPointsIsNotCorrelated() {
        assertFalse(TransactionDefinitionSet.processIncomingHeader("ctx=1"));
    }

    /** A processor without a backend definition of its own names its call by the rules it is configured with. */
    @Test
    void processorWithoutDefinitionRegistersItsCallUnderConfiguredRules() {
        BackendDiscoveryRule rule = new BackendDiscoveryRule("CUSTOM");
        rule.applyPropertyMapping("CUSTOM", Collections.singletonMap("broker", "broker"));
        WebMethodsBrokerBackendInfo processor = new WebMethodsBrokerBackendInfo();
        processor.configure(Collections.singletonList(rule), true);
        TransactionRecord record = new WebMethodsBrokerTransactionState(null, "order-7", new Shipping());
        processor.reportExit(this, "Broker", "publish", new Object[0], null, null, null, record);
        assertNotNull(record.getExitCallInfo(), "the call waits for the controller under the rule");
    }

    /** A configuration change bounds the calls waiting for resolution by the monitor's exit-call limit. */
    @Test
    void pendingCallsKeepToTheExitCallLimit() {
        ExitCallRegistry registry = new ExitCallRegistry(monitor, null);
        monitor.configurationChanged();
        int limit = TransactionMonitorService3.getMaxExitCalls();
        for (int i = 0; i <= limit; i++) {
            registry.addPendingCall(new ExitCallInfo(TransactionExitPointType.CUSTOM, Collections.singletonMap("host", "h" + i)));
        }
        assertEquals(limit, registry.getPendingCalls().size());
    }

    @Test
    void webServiceExitsListedAsPrimaryArePrimary() {
        ExitPointConfig config = new ExitPointConfig(Collections.<String, String>emptyMap(),
                new ExitPointDiscoverer[TransactionExitPointType.values().length]);
        config.servicePropertyChanged("transactionmonitor", ExitPointConfig.PRIMARY_KEY, "WEB_SERVICE");
        assertTrue(config.isPrimary(TransactionExitPointType.WEB_SERVICE));
    }
}
