/*
 * Starts one ControllerStandIn on a free port for the whole class and sends each request type to
 * it over HTTP. Replies are then parsed by the response-taking constructors, just as callers read
 * them. register performs a full registration, and most tests start with it to get a node id for
 * their later requests. post seeds state on the controller before a poll reads it back. The
 * controller records every message by type, and tests inspect them through received(...). Each
 * test uses its own node name so their stored states do not collide.
 */
package com.fenvetra.ee.rest.controller.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.LoggerAdapter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.controller.ControllerStandIn;

/**
 * Each kind of request goes to the controller stand-in and its reply is read as the agent's callers read it.
 */
class ControllerRequestsTest {

    /**
     * Every request goes to the local host, where the controller listens.
     */
    private static final String HOST = "127.0.0.1";
    /**
     * Adapts a java.util.logging Logger to the AgentLogger the request classes take.
     */
    private static final AgentLogger LOG = new LoggerAdapter(Logger.getLogger("test"));
    /**
     * Shared by all tests; assigned once in startController.
     */
    private static ControllerStandIn controller;
    private static int port;

    @BeforeAll
    static void startController() throws Exception {
        // Port 0 lets the system pick a free port, so getPort must be read after start.
        controller = new ControllerStandIn(0);
        controller.start();
        port = controller.getPort();
    }

    @AfterAll
    static void stopController() {
        controller.stop();
    }

    /**
     * The sent object only carries the registration. The returned object parses the controller's
     * reply, which is where the ids are.
     */
    private static ConfigChangeEvent register(String node) throws ControllerException {
        ConfigChangeEvent registration = new ConfigChangeEvent(LOG, HOST, port, "");
        registration.setApplicationName("shop");
        registration.setComponentName("web");
        registration.setNodeName(node);
        registration.setHostInformation("host-1", node);
        registration.setRegistrationType(AgentType.APP_AGENT);
        registration.enableFullRegistration();
        registration.setHostProperties(new NameValuePair[]{new NameValuePair("zone", "eu")});
        ControllerResponse response = registration.send();
        // The controller's error message becomes the assertion message, so a failed registration
        // explains itself.
        assertFalse(response.isError() || response.isFailed(), response.getErrorMessage());
        // Parsing happens in this constructor, so a malformed or error reply surfaces here.
        return new ConfigChangeEvent(response, LOG);
    }

    /**
     * setDoOutput makes the connection send the body. Checking for 200 makes a failed seed fail at
     * this point, not later in the poll.
     */
    private static void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + port + path).openConnection();
        c.setDoOutput(true);
        // The stream must be closed before getResponseCode, which completes the request.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    void registrationGivesIdsThatARepeatedRegistrationKeeps() throws Exception {
        ConfigChangeEvent reply = register("node-a");
        assertTrue(reply.isSuccess());
        assertTrue(reply.getNodeId() > 0);
        // parseLong throws if the component id is not numeric, which fails the test.
        Long.parseLong(reply.getComponentId());
        assertNotNull(reply.getMachineId());
        assertNotNull(reply.getApplicationId());
        assertNotNull(reply.getControllerGuid());
        // Registering the same node name again must return the same node id, while a new name must
        // get a different one.
        assertEquals(reply.getNodeId(), register("node-a").getNodeId());
        assertFalse(reply.getNodeId() == register("node-b").getNodeId());
        // Every registration carries the zone host property, so the first recorded one works
        // whichever test registered first.
        ControllerStandIn.Message sent = controller.received("ConfigChangeEvent").get(0);
        assertEquals("zone", sent.entries("hostProperty").get(0).attributes.get("name"));
    }

    @Test
    void configPollReturnsWhatTheControllerHoldsForTheNode() throws Exception {
        String node = String.valueOf(register("node-poll").getNodeId());
        ConfigChangeEvent held = new ConfigChangeEvent(LOG, HOST, port, "");
        held.setNodeProperties(new NodeProperties(42L, new NameValuePair[]{new NameValuePair("log-level", "debug")}));
        // Stores the node properties under this node on the controller, for the next poll to
        // return.
        post("/standin/config/" + node, held.toXml());

        ConfigChangeEvent poll = new ConfigChangeEvent(LOG, HOST, port, "7");
        poll.setNodeId(node);
        // Sent with the poll; the reply below still carries the held timestamp 42.
        poll.setJmxConfigTimestamp(5L);
        ConfigChangeEvent reply = new ConfigChangeEvent(poll.send(), LOG);
        assertTrue(reply.isSuccess());
        NodeProperties properties = reply.getNodeProperties();
        assertEquals(42L, properties.getTimestamp());
        assertEquals("debug", NameValuePair.convertNameValuePairsToMap(properties.getNameValuePairs()).get("log-level"));
        assertFalse(reply.isResetRequested());
    }

    /**
     * Builds one log-tail session with the given id and operation.
     */
    private static TransientEventData session(String id, String operation) {
        TransientEventData session = new TransientEventData();
        session.setSessionId(id);
        session.setSessionType(TransientOperationConstants.SESSION_TYPE.LOGS);
        session.setOperation(operation);
        return session;
    }

    @Test
    void transientPollReturnsTheSessionsQueuedForTheNode() throws Exception {
        String node = String.valueOf(register("node-transient").getNodeId());
        HeadRequestImpl queued = new HeadRequestImpl(HOST, port, "", LOG);
        queued.setEvents(Arrays.asList(session("s-1", "LOGS_TAIL_LOG"), session("s-2", "LOGS_TAIL_LOG")));
        // Queues two sessions for this node on the controller.
        post("/standin/transient/" + node, queued.toXml());

        HeadRequestImpl poll = new HeadRequestImpl(HOST, port, "7", LOG);
        poll.setNodeId(node);
        HeadRequestImpl reply = new HeadRequestImpl(poll.send(), LOG);
        assertTrue(reply.isSuccess());
        // Both sessions come back in the order they were queued.
        assertEquals(2, reply.getEvents().size());
        TransientEventData second = (TransientEventData) reply.getEvents().get(1);
        assertEquals("s-2", second.getSessionId());
        assertEquals(TransientOperationConstants.SESSION_TYPE.LOGS, second.getSessionType());
        // A second poll gets nothing, so queued sessions are handed out only once.
        assertEquals(0, new HeadRequestImpl(poll.send(), LOG).getEvents().size());
    }

    @Test
    void eventsAreKept() throws Exception {
        String node = String.valueOf(register("node-events").getNodeId());
        EventsRequest events = new EventsRequest(HOST, port, "7", LOG);
        events.setNodeId(node);
        events.setEvents(Arrays.asList(new AgentEventData(5L, NotificationSeverity.WARN, EventType.CUSTOM,
                java.util.Collections.singletonMap("k", "v"), "disk low")));
        // Counts are recorded as text attributes: 3L is read back as "3".
        events.setCounts(java.util.Collections.singletonMap("MEMORY", 3L));
        EventsRequest reply = new EventsRequest(events.send(), LOG);
        assertTrue(reply.isSuccess());
        // Only this test sends EventsRequest, so index 0 is its message.
        ControllerStandIn.Message kept = controller.received("EventsRequest").get(0);
        assertEquals("disk low", kept.entries("event").get(0).attributes.get("summary"));
        assertEquals("WARN", kept.entries("event").get(0).attributes.get("severity"));
        assertEquals("3", kept.entries("count").get(0).attributes.get("value"));
    }

    @Test
    void diagnosticDataGetsIdsByKey() throws Exception {
        String node = String.valueOf(register("node-errors").getNodeId());
        PatchRequestImpl registration = new PatchRequestImpl(HOST, port, "7", LOG);
        registration.setNodeId(node);
        registration.setDiagnosticData(Arrays.asList(
                new ApplicationDiagnosticData("NPE@a", "NPE", "", ApplicationDiagnosticDataType.ERROR, null, null)));
        PatchRequestImpl reply = new PatchRequestImpl(registration.send(), LOG);
        assertTrue(reply.getRegisteredIds().get("NPE@a") > 0);
        // No key was refused, so the suppressed list is empty.
        assertTrue(reply.getSuppressedKeys().isEmpty());
    }

    @Test
    void metricRegistrationAndUploadAreKept() throws Exception {
        String node = String.valueOf(register("node-metrics").getNodeId());
        RawMetricIdentifier metric = new RawMetricIdentifier();
        metric.setName("Agent|Heap|Used");
        metric.setTimeRollupType(MetricTimeRollupType.AVERAGE);
        metric.setClusterRollupType(MetricClusterRollupType.INDIVIDUAL);
        MetricRequest registration = new MetricRequest(LOG, HOST, port, "7");
        registration.setNodeId(node);
        // The same metric is passed twice, and both entries reach the controller, as the first
        // recorded message shows.
        registration.storeMetrics(Arrays.asList(metric, metric), AgentType.APP_AGENT);
        ControllerResponse response = registration.send();
        assertFalse(response.isError() || response.isFailed());
        MetricRequest upload = new MetricRequest(LOG, HOST, port, "7");
        upload.setNodeId(node);
        upload.setTimestamp("120000");
        // Sent with setTimestamp, as a second MetricRequest to this node.
        upload.storeAttributes(java.util.Collections.singletonMap("1", "21,3,10,33,63"));
        assertFalse(upload.send().isError());
        // Only this test sends MetricRequest: message 0 is the registration with two entries, and
        // message 1 is the upload with one.
        assertEquals(2, controller.received("MetricRequest").get(0).entries.size());
        assertEquals(1, controller.received("MetricRequest").get(1).entries.size());
    }

    @Test
    void shutdownIsConfirmed() throws Exception {
        String node = String.valueOf(register("node-down").getNodeId());
        // The node id is passed to the constructor, and the controller records it as the nodeId
        // attribute.
        ControllerResponse response = new TaggedRequest(HOST, port, "7", LOG, node).send();
        assertFalse(response.isError() || response.isFailed());
        assertEquals(node, controller.received("TaggedRequest").get(0).attributes.get("nodeId"));
    }

    @Test
    void errorRepliesAreToldApart() throws Exception {
        HeadRequestImpl poll = new HeadRequestImpl(HOST, port, "7", LOG);
        poll.setNodeId("999999");
        // An unknown node still gets an HTTP reply that is not an error. The failure is only in
        // the body, which is why isError and isSuccess are checked separately.
        ControllerResponse response = poll.send();
        assertFalse(response.isError());
        HeadRequestImpl reply = new HeadRequestImpl(response, LOG);
        assertFalse(reply.isSuccess());
        assertEquals("unknown node 999999", reply.getErrorMessage());

        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + port + "/nothing").openConnection();
        assertEquals(404, c.getResponseCode());
        // A 400 reply is an error that is not worth retrying, and parsing it throws
        // ControllerException.
        ControllerResponse badRequest = new ControllerResponse(400, "not in the request form", null);
        assertTrue(badRequest.isError());
        assertFalse(badRequest.isRetryable());
        assertThrows(ControllerException.class, () -> new HeadRequestImpl(badRequest, LOG));

        // Nothing is expected to listen on port 1, so the send fails at connection level: isFailed
        // is set, a retry is allowed and the exception is kept.
        ControllerResponse refused = new TaggedRequest(HOST, 1, "7", LOG, "1").send();
        assertTrue(refused.isFailed());
        assertTrue(refused.isRetryable());
        assertNotNull(refused.getException());
    }

    @Test
    void objectsSurviveTheBodyForm() throws Exception {
        ConfigChangeEvent event = new ConfigChangeEvent(LOG, HOST, port, "");
        // Markup characters and an empty name and value must survive escaping, and the formatted
        // body must still parse.
        event.setHostProperties(new NameValuePair[]{new NameValuePair("a<b", "x&\"y\""), new NameValuePair("", "")});
        event.setFormatted(true);
        ConfigChangeEvent read = new ConfigChangeEvent(new ControllerResponse(200, event.toXml(), null), LOG);
        Map<String, String> map = NameValuePair.convertNameValuePairsToMap(read.getArray("hostProperty", NameValuePair.class));
        assertEquals("x&\"y\"", map.get("a<b"));
        assertEquals("", map.get(""));
    }
}
