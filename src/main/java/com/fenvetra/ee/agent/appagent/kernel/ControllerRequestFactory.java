/*
 * Declares paired builders for the controller exchanges. A create method takes host, port, path
 * and logger and yields the outgoing request. A parse or read method turns that exchange's
 * ControllerResponse into the same request type. Registration and configuration use
 * ConfigChangeEvent, metrics MetricRequest, events EventsRequest, and the rest ControllerRequest
 * or its builders.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.PiggyBackListener;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.EventsRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.rest.controller.request.NodeResponseBuilder;
import com.fenvetra.ee.rest.controller.request.TaggedRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.util.List;

/**
 * Makes the requests the agent sends to the controller, and reads the controller's replies back into request
 * objects; reply data piggy-backed on any reply goes to the registered handlers.
 */
public interface ControllerRequestFactory {

    ConfigChangeEvent createRegistrationRequest(String host, int port, String path, AgentLogger logger);

    /**
     * Declared to throw ControllerException, while the configuration and generic readers throw
     * RestException.
     */
    ConfigChangeEvent parseRegistrationResponse(ControllerResponse response, AgentLogger logger) throws ControllerException;

    ConfigChangeEvent createConfigRequest(String host, int port, String path, AgentLogger logger);

    /**
     * Paired with parseRegistrationMessage, which takes the raw reply body as a String instead of
     * a ControllerResponse.
     */
    MetricRequest createRegistrationMessage(String host, int port, String path, AgentLogger logger);

    EventsRequest createEventsRequest(String host, int port, String path, AgentLogger logger);

    NodeResponseBuilder createRequestBuilder(String host, int port, String path, AgentLogger logger);

    ControllerRequest createSnapshotRequest(String host, int port, String path, AgentLogger logger);

    ControllerRequest createRequest(String host, int port, String path, AgentLogger logger);

    ControllerRequest createPatchRequest(String host, int port, String path, AgentLogger logger);

    /**
     * The only builder without a path argument.
     */
    ControllerRequest createSimpleRequest(String host, int port, AgentLogger logger);

    MetricRequest createMetricMessage(String host, int port, String path, AgentLogger logger);

    /**
     * Same as the overload above, with a user added.
     */
    MetricRequest createMetricMessage(String host, int port, String path, String user, AgentLogger logger);

    ConfigChangeEvent parseConfigResponse(ControllerResponse response, AgentLogger logger) throws RestException;

    MetricRequest parseRegistrationMessage(String responseBody, AgentLogger logger) throws ControllerException;

    EventsRequest readEventsResponse(ControllerResponse response, AgentLogger logger) throws ControllerException;

    NodeResponseBuilder parseResponse(ControllerResponse response, AgentLogger logger) throws RestException;

    /**
     * Overloaded by argument type: host, port and path build a request, while a ControllerResponse
     * reads one back. The same holds for createPatchRequest, createSimpleRequest and
     * createUnsupportedRequest.
     */
    ControllerRequest createSnapshotRequest(ControllerResponse response, AgentLogger logger) throws RestException;

    ControllerRequest parse(ControllerResponse response, AgentLogger logger) throws RestException;

    ControllerRequest createPatchRequest(ControllerResponse response, AgentLogger logger) throws RestException;

    ControllerRequest createSimpleRequest(ControllerResponse response, AgentLogger logger) throws RestException;

    MetricRequest parseMetricMessage(ControllerResponse response, AgentLogger logger) throws ControllerException;

    /**
     * Also takes the header name and value pairs to send.
     */
    ControllerRequest createListRequest(String host, int port, String path, AgentLogger logger, List<NameValuePair> headerList);

    /**
     * The argument order differs here: the logger comes first and the path last, unlike every
     * other builder.
     */
    ControllerRequest createTopSummaryStatsRequest(AgentLogger logger, String host, int port, String path);

    ControllerRequest readResponse(ControllerResponse response, AgentLogger logger) throws RestException;

    void registerPiggyBackHandler(PiggyBackListener listener);

    ControllerRequest createUnsupportedRequest(String host, int port, String path, AgentLogger logger);

    /**
     * Unlike the other reply readers, declares no checked exception.
     */
    ControllerRequest createUnsupportedRequest(ControllerResponse response, AgentLogger logger);

    /**
     * Returns a TaggedRequest carrying the given tag.
     */
    TaggedRequest createShutdownRequest(String host, int port, String path, String tag, AgentLogger logger);
}
