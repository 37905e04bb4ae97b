/*
 * Builds controller request objects in two ways: from parameters (base URI, log id, path, logger)
 * for outgoing calls, or from a ControllerResponse for incoming ones. Five response-side builders
 * go through constructRequest. It calls the class's (ControllerResponse, AgentLogger) constructor
 * by reflection, logs failures and returns null instead of throwing, and passes any piggy-backed
 * object to listeners added with registerPiggyBackHandler. The listener queue and a warning
 * counter are the only mutable state, shared by every call on one instance. The two
 * createUnsupportedRequest overloads always throw.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.PiggyBackListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.BodyRequestImpl;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.EventsRequest;
import com.fenvetra.ee.rest.controller.request.HeadRequestImpl;
import com.fenvetra.ee.rest.controller.request.ListRequestImpl;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.rest.controller.request.NodeResponseBuilder;
import com.fenvetra.ee.rest.controller.request.PatchRequestImpl;
import com.fenvetra.ee.rest.controller.request.PutRequestImpl;
import com.fenvetra.ee.rest.controller.request.SimpleRequestImpl;
import com.fenvetra.ee.rest.controller.request.TaggedRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Creates controller request objects and forwards piggy-backed response data to registered listeners.
 */
public final class PojoMatchTypeMap implements ControllerRequestFactory {

    /**
     * A concurrent queue lets listeners be added while notifications iterate. Listeners keep
     * registration order and are never removed here.
     */
    private ConcurrentLinkedQueue<PiggyBackListener> listeners = new ConcurrentLinkedQueue<PiggyBackListener>();
    /**
     * warningCount caps RestException warnings at maxWarnings in a row; constructRequest resets it
     * to 0 after any successful construction.
     */
    private final static int maxWarnings = 5;
    private int warningCount = 0;

    public ConfigChangeEvent createRegistrationRequest(String baseUri, int controllerLogId,
                                                                          String path, AgentLogger logger) {
        return new ConfigChangeEvent(logger, baseUri, controllerLogId, path);
    }

    public ConfigChangeEvent parseRegistrationResponse(ControllerResponse responseWrapper,
                                                                          AgentLogger logger) throws ControllerException {
        return new ConfigChangeEvent(responseWrapper, logger);
    }

    /**
     * Unlike createRegistrationRequest, this attaches the request context that the AgentContext
     * singleton holds at creation time.
     */
    public ConfigChangeEvent createConfigRequest(String baseUri, int controllerLogId,
                                                    String path, AgentLogger logger) {
        boolean flagEnabled = AgentFlags.enabled;
        ConfigChangeEvent req = new ConfigChangeEvent(logger, baseUri, controllerLogId, path);
        req.setRequestContext(AgentContext.getInstance().getRequestContext());
        if (flagEnabled) {
            AgentFlags.state = AgentFlags.state == 0 ? 1 : 0;
        }
        return req;
    }

    /**
     * Produces the same MetricRequest as the four-argument createMetricMessage.
     */
    public MetricRequest createRegistrationMessage(String baseUri, int controllerLogId,
                                                   String path, AgentLogger logger) {
        return new MetricRequest(logger, baseUri, controllerLogId, path);
    }

    public EventsRequest createEventsRequest(String baseUri, int controllerLogId,
                                                 String path, AgentLogger logger) {
        return new EventsRequest(baseUri, controllerLogId, path, logger);
    }

    public NodeResponseBuilder createRequestBuilder(String baseUri, int controllerLogId,
                                                      String path, AgentLogger logger) {
        return new NodeResponseBuilder(logger, baseUri, controllerLogId, path);
    }

    /**
     * Outgoing snapshot requests use PutRequestImpl; the ControllerResponse overload builds the
     * same class.
     */
    public ControllerRequest createSnapshotRequest(String baseUri, int controllerLogId,
                                                String path, AgentLogger logger) {
        return new PutRequestImpl(logger, baseUri, controllerLogId, path);
    }

    /**
     * Pairs with parse, which rebuilds a HeadRequestImpl from a response.
     */
    public ControllerRequest createRequest(String baseUri, int controllerLogId,
                                                 String path, AgentLogger logger) {
        return new HeadRequestImpl(baseUri, controllerLogId, path, logger);
    }

    public ControllerRequest createPatchRequest(String baseUri, int controllerLogId,
                                                   String path, AgentLogger logger) {
        return new PatchRequestImpl(baseUri, controllerLogId, path, logger);
    }

    public ControllerRequest createSimpleRequest(String baseUri, int controllerLogId, AgentLogger logger) {
        return new SimpleRequestImpl(baseUri, controllerLogId, logger);
    }

    public MetricRequest createMetricMessage(String baseUri, int controllerLogId, String path, AgentLogger logger) {
        return new MetricRequest(logger, baseUri, controllerLogId, path);
    }

    /**
     * Same as the four-argument overload, plus the given value stored under the "user" attribute.
     */
    public MetricRequest createMetricMessage(String baseUri, int controllerLogId, String path,
                                                    String user, AgentLogger logger) {
        MetricRequest request = new MetricRequest(logger, baseUri, controllerLogId, path);
        request.setAttribute("user", user);
        return request;
    }

    /**
     * May return null, because constructRequest logs construction failures rather than throwing
     * them. The same holds for readEventsResponse, parseResponse, the response-based
     * createSnapshotRequest and parse, so callers must check the result.
     */
    public ConfigChangeEvent parseConfigResponse(ControllerResponse responseWrapper, AgentLogger logger)
            throws RestException {
        return (ConfigChangeEvent) constructRequest(ConfigChangeEvent.class, responseWrapper, logger);
    }

    public MetricRequest parseRegistrationMessage(String controllerBaseUri, AgentLogger logger)
            throws ControllerException {
        return new MetricRequest(controllerBaseUri, logger);
    }

    public EventsRequest readEventsResponse(ControllerResponse responseWrapper, AgentLogger logger)
            throws ControllerException {
        return (EventsRequest) constructRequest(EventsRequest.class, responseWrapper, logger);
    }

    public NodeResponseBuilder parseResponse(ControllerResponse responseWrapper, AgentLogger logger)
            throws RestException {
        return (NodeResponseBuilder) constructRequest(NodeResponseBuilder.class, responseWrapper, logger);
    }

    public ControllerRequest createSnapshotRequest(ControllerResponse responseWrapper, AgentLogger logger)
            throws RestException {
        return (ControllerRequest) constructRequest(PutRequestImpl.class, responseWrapper, logger);
    }

    public ControllerRequest parse(ControllerResponse responseWrapper, AgentLogger logger)
            throws RestException {
        return (ControllerRequest) constructRequest(HeadRequestImpl.class, responseWrapper, logger);
    }

    /**
     * Built directly rather than through constructRequest, so constructor exceptions reach the
     * caller and piggy-back listeners are not notified. The same applies to the other direct
     * response builders below.
     */
    public ControllerRequest createPatchRequest(ControllerResponse responseWrapper, AgentLogger logger)
            throws RestException {
        return new PatchRequestImpl(responseWrapper, logger);
    }

    public ControllerRequest createSimpleRequest(ControllerResponse responseWrapper, AgentLogger logger)
            throws RestException {
        // Only the response body is passed on, not the wrapper.
        return new SimpleRequestImpl(responseWrapper.getResponseBody(), logger);
    }

    public MetricRequest parseMetricMessage(ControllerResponse responseWrapper, AgentLogger logger)
            throws ControllerException {
        return new MetricRequest(responseWrapper.getResponseBody(), logger);
    }

    public ControllerRequest createListRequest(String baseUri, int controllerLogId, String path,
                                                    AgentLogger logger, List<NameValuePair> headerList) {
        return new ListRequestImpl(baseUri, controllerLogId, path, logger, headerList);
    }

    /**
     * Unlike the other builders, this takes the logger as its first argument.
     */
    public ControllerRequest createTopSummaryStatsRequest(AgentLogger logger, String baseUri, int controllerLogId, String path) {
        return new BodyRequestImpl(logger, baseUri, controllerLogId, path);
    }

    public ControllerRequest readResponse(ControllerResponse responseWrapper, AgentLogger logger) throws RestException {
        return new BodyRequestImpl(responseWrapper, logger);
    }

    /**
     * Duplicates are not filtered, so a listener registered twice is called twice per notification
     * unless delivery stops after the first.
     */
    public void registerPiggyBackHandler(PiggyBackListener listener) {
        listeners.add(listener);
    }

    /**
     * Needs requestClass to have a public (ControllerResponse, AgentLogger) constructor and to
     * yield a ControllerRequest. Otherwise the failure is caught by the Throwable branch and null
     * is returned.
     */
    @SuppressWarnings({"unchecked"})
    private Object constructRequest(Class requestClass, ControllerResponse responseWrapper, AgentLogger logger) {
        try {
            Object obj = requestClass.getConstructor(ControllerResponse.class, AgentLogger.class).newInstance(responseWrapper, logger);
            // Any success resets the consecutive-warning count, so a later run of failures can
            // warn again.
            warningCount = 0;
            ResponsePiggyBackObject piggyBackObject = ((ControllerRequest)obj).getPiggyBackObject();

            // Listeners run on the caller's thread before the object is returned.
            if (null != piggyBackObject) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[3]+requestClass+"");
                }
               notifyListeners(piggyBackObject);
            }

            return obj;
        }
        catch (InvocationTargetException ite) {
            Throwable inner = ite.getCause();
            if (inner instanceof RestException){
            	if (warningCount++ < maxWarnings){
                    logger.warn(messages[0]+requestClass.getSimpleName() + messages[2] + inner.toString());
            	}
                if (!logger.isDebugEnabled()) {
                    return null;
                }
                logger.debug(inner.toString(), inner);
                if (!AgentFlags.enabled) {
                    return null;
                }
            }
            logger.error(messages[1]+requestClass.getSimpleName()+ messages[2], ite);
        }
        catch (Throwable e) {
            logger.error(messages[1]+requestClass.getSimpleName()+ messages[2], e);
        }

        return null;
    }

    /**
     * Calls listeners in queue order. If AgentFlags.enabled is set on entry, it returns after the
     * first listener. A listener that throws ends the loop, and the exception propagates to
     * constructRequest.
     */
    private void notifyListeners(ResponsePiggyBackObject responsePiggyBackObject) {
        boolean flagEnabled = AgentFlags.enabled;
        Iterator<PiggyBackListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            PiggyBackListener listener = iter.next();
            listener.onPiggyBack(responsePiggyBackObject);
            if (flagEnabled){return;}
        }
    }

    /**
     * Always throws UnsupportedOperationException, whatever the arguments.
     */
    public ControllerRequest createUnsupportedRequest(String url, int port, String path, AgentLogger logger) {
        throw new UnsupportedOperationException(messages[4]);
    }

    /**
     * Always throws as well, even before looking at the response.
     */
    public ControllerRequest createUnsupportedRequest(ControllerResponse responseWrapper, AgentLogger logger) {
        throw new UnsupportedOperationException(messages[5]);
    }

    /**
     * Arguments follow TaggedRequest's own constructor order (url, port, path, logger, tag), which
     * differs from the other builders.
     */
    public TaggedRequest createShutdownRequest(String url, int port, String path, String tag, AgentLogger logger) {
        return new TaggedRequest(url, port, path, logger, tag);
    }

    /**
     * Indices 0 to 3 are used in constructRequest's logging, and 4 and 5 in the
     * unsupported-request exceptions. Although this field is declared after the methods, nothing
     * earlier reads it during class initialization.
     */
    private static final String[] messages = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};

    // Reverses the XOR encoding of the message strings.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        // Works like MetricsService.decodeString but with keys 31, 14, 28 and 74 for positions 0
        // to 3 and 34 for position 4, and with no one-character pre-step. For example, index 3
        // uses 74.
        for (int i = 0; i < chars.length; i++) {
            int key = 34;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
