/*
 * Immutable holder of a request's method, URL, body bytes and content type, read by
 * HttpConnection. The body array is kept as given, not copied.
 */
package com.fenvetra.ee.util.httpclient;

/**
 * One HTTP request: its method, its URL and its body.
 */
public class RequestInfo {

    private final String method;
    private final String url;
    private final byte[] body;
    private final String contentType;

    public RequestInfo(String method, String url, byte[] body, String contentType) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.contentType = contentType;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    /** @return the method and URL, for log lines */
    public String describe() {
        // For example, a POST with a 12-byte body gives the method, the URL and (12 bytes);
        // without a body the result is only the method and the URL.
        return method + " " + url + (body == null ? "" : " (" + body.length + " bytes)");
    }
}
