/*
 * Immutable value holding the parts of an outgoing HTTP request. It exposes them both as plain
 * getters and as primary (host), secondary (port), detail (path) and extra (query) values.
 * getDetailString reassembles the parts into a URL, and toString and toLogString return the same
 * text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import java.net.URL;

/**
 * What names an HTTP exit call: scheme, host, port, path and query of the request the application sends
 * ({@link HttpExitCall}: host and port are its primary and secondary values, the path its detail, the query its
 * extra value); HTTP match rules ({@link HttpMatchRule}) are tested on it.
 */
public class HttpExitCallInfo {

    private final String scheme;
    private final String host;
    private final int port;
    private final String path;
    private final String query;

    public HttpExitCallInfo(String scheme, String host, int port, String path, String query) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    public HttpExitCallInfo(String scheme, String host, int port, URL url, String query) {
        // Takes only the path of the given URL; a null URL leaves the path null.
        this(scheme, host, port, url == null ? null : url.getPath(), query);
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getPrimaryValue() {
        return host;
    }

    public String getSecondaryValue() {
        // The port as text, so 8080 gives "8080" and an unset port of -1 gives "-1".
        return String.valueOf(port);
    }

    public String getDetailValue() {
        return path;
    }

    public String getExtraValue() {
        return query;
    }

    /** The URL the call goes to. */
    public String getDetailString() {
        StringBuilder url = new StringBuilder();
        if (scheme != null && !scheme.isEmpty()) {
            url.append(scheme).append("://");
        }
        url.append(host == null ? "" : host);
        if (port > 0) {
            url.append(':').append(port);
        }
        url.append(path == null ? "" : path);
        if (query != null && !query.isEmpty()) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    public String toLogString() {
        return getDetailString();
    }

    @Override
    public String toString() {
        return getDetailString();
    }
}
