/*
 * Provides buildFromMessage so HttpClient 4 subclasses can turn an execute call's target and
 * request into an HttpExitCallInfo. Request URIs that do not parse are kept as raw path text
 * instead of failing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * HttpClient 4 (execute(HttpHost, HttpRequest, ...)): the HTTP call is read from the target host and the request.
 */
public abstract class ApacheHttp4DecoratorBase extends ApacheHttpDecoratorBase {

    protected ApacheHttp4DecoratorBase(ApacheHttpExitCallResolver resolver, NameResolver nameResolver) {
        super(resolver, nameResolver);
    }

    /**
     * The call to the message's target: the host (an HttpHost) with the request's path and query, or, for a request
     * with an absolute URI, that URI's parts; null for anything else.
     */
    protected HttpExitCallInfo buildFromMessage(Object message, Object request) {
        URI uri = toUri(resolveUri(request));
        // If the request URI does not parse, the raw string becomes the path and there is no
        // query. For example, "/a?b=1" parses to the path "/a" and the query "b=1".
        String path = uri != null ? uri.getRawPath() : resolveUri(request);
        String query = uri != null ? uri.getRawQuery() : null;
        // An HttpHost supplies the scheme, host and port. The path still comes from the request,
        // even when the request line holds an absolute URI.
        if (message instanceof HttpHost) {
            HttpHost host = (HttpHost) message;
            return new HttpExitCallInfo(host.getSchemeName(), host.getHostName(), host.getPort(), path, query);
        }
        // Otherwise the message itself is read as a request, and only an absolute URI with a host
        // yields a call. A relative "/a" gives null.
        URI target = toUri(resolveUri(message));
        if (target != null && target.getHost() != null) {
            return new HttpExitCallInfo(target.getScheme(), target.getHost(), target.getPort(), target.getRawPath(),
                    target.getRawQuery());
        }
        return null;
    }

    /** The URI of the request's request line, as the request holds it; null for no request. */
    protected String resolveUri(Object request) {
        return request instanceof HttpRequest ? ((HttpRequest) request).getRequestLine().getUri() : null;
    }

    private URI toUri(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            // A URI that does not parse is only logged at debug and then treated as absent.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("unreadable request URI " + uri);
            }
            return null;
        }
    }
}
