package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.PiggyBackListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.AuxiliaryRequest;
import com.fenvetra.ee.rest.controller.request.BatchRequest;
import com.fenvetra.ee.rest.controller.request.BodyRequest;
import com.fenvetra.ee.rest.controller.request.BodyRequestImpl;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.DeleteRequest;
import com.fenvetra.ee.rest.controller.request.DeleteRequestImpl;
import com.fenvetra.ee.rest.controller.request.FormRequest;
import com.fenvetra.ee.rest.controller.request.FormRequestImpl;
import com.fenvetra.ee.rest.controller.request.GetRequest;
import com.fenvetra.ee.rest.controller.request.GetRequestImpl;
import com.fenvetra.ee.rest.controller.request.HeadRequest;
import com.fenvetra.ee.rest.controller.request.HeadRequestImpl;
import com.fenvetra.ee.rest.controller.request.ListRequest;
import com.fenvetra.ee.rest.controller.request.ListRequestImpl;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.rest.controller.request.PatchRequest;
import com.fenvetra.ee.rest.controller.request.PatchRequestImpl;
import com.fenvetra.ee.rest.controller.request.PathRequest;
import com.fenvetra.ee.rest.controller.request.PathRequestImpl;
import com.fenvetra.ee.rest.controller.request.PutRequest;
import com.fenvetra.ee.rest.controller.request.PutRequestImpl;
import com.fenvetra.ee.rest.controller.request.SimpleRequest;
import com.fenvetra.ee.rest.controller.request.SimpleRequestImpl;
import com.fenvetra.ee.rest.controller.request.TaggedRequest;
import com.fenvetra.ee.rest.controller.request.TrackedRequest;
import com.fenvetra.ee.rest.controller.request.TrackedRequestImpl;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ResponseWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Creates controller request objects and forwards piggy-backed response data to registered listeners.
 */
public final class PojoMatchTypeMap implements ControllerRequestFactory {

    private ConcurrentLinkedQueue<PiggyBackListener> listeners = new ConcurrentLinkedQueue<PiggyBackListener>();
    private final static int maxWarnings = 5;
    private int warningCount = 0;

    public PathRequest createPathRequest(String baseUri, int controllerLogId,
                                                                          String path, AgentLogger logger) {
        return new PathRequestImpl(logger, baseUri, controllerLogId, path);
    }

    public PathRequest createNodeRequest(ResponseWrapper responseWrapper,
                                                                          AgentLogger logger) {
        return new PathRequestImpl(responseWrapper, logger);
    }

    public TrackedRequest createTrackedRequest(String baseUri, int controllerLogId,
                                                    String path, AgentLogger logger) {
        boolean flagEnabled = AgentFlags.enabled;
        TrackedRequest req = new TrackedRequestImpl(logger, baseUri, controllerLogId, path);
        req.setRequestContext(AgentContext.getInstance().getRequestContext());
        if (flagEnabled) {
            AgentFlags.state = AgentFlags.state == 0 ? 1 : 0;
        }
        return req;
    }

    public BatchRequest createBatchRequest(String baseUri, int controllerLogId,
                                                   String path, AgentLogger logger) {
        return new MetricRequest(logger, baseUri, controllerLogId, path);
    }

    public GetRequest createGetRequest(String baseUri, int controllerLogId,
                                                 String path, AgentLogger logger) {
        return new GetRequestImpl(baseUri, controllerLogId, path, logger);
    }

    public DeleteRequest createDeleteRequest(String baseUri, int controllerLogId,
                                                      String path, AgentLogger logger) {
        return new DeleteRequestImpl(logger, baseUri, controllerLogId, path);
    }

    public PutRequest createPutRequest(String baseUri, int controllerLogId,
                                                String path, AgentLogger logger) {
        return new PutRequestImpl(logger, baseUri, controllerLogId, path);
    }

    public HeadRequest createHeadRequest(String baseUri, int controllerLogId,
                                                 String path, AgentLogger logger) {
        return new HeadRequestImpl(baseUri, controllerLogId, path, logger);
    }

    public PatchRequest createPatchRequest(String baseUri, int controllerLogId,
                                                   String path, AgentLogger logger) {
        return new PatchRequestImpl(baseUri, controllerLogId, path, logger);
    }

    public SimpleRequest createSimpleRequest(String baseUri, int controllerLogId, AgentLogger logger) {
        return new SimpleRequestImpl(baseUri, controllerLogId, logger);
    }

    public FormRequest createFormRequest(String baseUri, int controllerLogId, String path, AgentLogger logger) {
        return new FormRequestImpl(baseUri, controllerLogId, path, logger);

    }
    public FormRequest createFormRequest(String baseUri, int controllerLogId, String path,
                                                    String user, AgentLogger logger) {
        return new FormRequestImpl(baseUri, controllerLogId, path, user, logger);
    }

    public TrackedRequest createTrackedRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return (TrackedRequest) constructRequest(TrackedRequestImpl.class, responseWrapper, logger);
    }

    public BatchRequest createBatchRequest(String controllerBaseUri, AgentLogger logger)
            throws RestException {
        return new MetricRequest(controllerBaseUri, logger);
    }

    public GetRequest createGetRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return (GetRequest) constructRequest(GetRequestImpl.class, responseWrapper, logger);
    }

    public DeleteRequest createDeleteRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return (DeleteRequest) constructRequest(DeleteRequestImpl.class, responseWrapper, logger);
    }

    public PutRequest createPutRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return (PutRequest) constructRequest(PutRequestImpl.class, responseWrapper, logger);
    }

    public HeadRequest createHeadRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return (HeadRequest) constructRequest(HeadRequestImpl.class, responseWrapper, logger);
    }

    public PatchRequest createPatchRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return new PatchRequestImpl(responseWrapper, logger);
    }

    public SimpleRequest createSimpleRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return new SimpleRequestImpl(responseWrapper.getContent(), logger);
    }

    public FormRequest createFormRequest(ResponseWrapper responseWrapper, AgentLogger logger)
            throws RestException {
        return new FormRequestImpl(responseWrapper.getContent(), logger);
    }

    public ListRequest createListRequest(String baseUri, int controllerLogId, String path,
                                                    AgentLogger logger, List<NameValuePair> headerList) {
        return new ListRequestImpl(baseUri, controllerLogId, path, logger, headerList);
    }

    public BodyRequest createBodyRequest(AgentLogger logger, String baseUri, int controllerLogId, String path) {
        return new BodyRequestImpl(logger, baseUri, controllerLogId, path);
    }

    public BodyRequest createBodyRequest(ResponseWrapper responseWrapper, AgentLogger logger) throws RestException {
        return new BodyRequestImpl(responseWrapper, logger);
    }

    public void addListener(PiggyBackListener listener) {
        listeners.add(listener);
    }

    @SuppressWarnings({"unchecked"})
    private Object constructRequest(Class requestClass, ResponseWrapper responseWrapper, AgentLogger logger) {
        try {
            Object obj = requestClass.getConstructor(ResponseWrapper.class, AgentLogger.class).newInstance(responseWrapper, logger);
            warningCount = 0;
            ResponsePiggyBackObject piggyBackObject = ((ControllerRequest)obj).getPiggyBackObject();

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

    private void notifyListeners(ResponsePiggyBackObject responsePiggyBackObject) {
        boolean flagEnabled = AgentFlags.enabled;
        Iterator<PiggyBackListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            PiggyBackListener listener = iter.next();
            listener.onPiggyBack(responsePiggyBackObject);
            if (flagEnabled){return;}
        }
    }

    public AuxiliaryRequest createUnsupportedRequest(String url, int port, String path, AgentLogger logger) {
        throw new UnsupportedOperationException(messages[4]);
    }

    public AuxiliaryRequest createUnsupportedRequest(ResponseWrapper responseWrapper, AgentLogger logger) {
        throw new UnsupportedOperationException(messages[5]);
    }

    public TaggedRequest createTaggedRequest(String url, int port, String path, String tag, AgentLogger logger) {
        return new TaggedRequest(url, port, path, logger, tag);
    }

    private static final String[] messages = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};

    // Reverses the XOR encoding of the message strings.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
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
        return new String(chars).intern();
    }
}
