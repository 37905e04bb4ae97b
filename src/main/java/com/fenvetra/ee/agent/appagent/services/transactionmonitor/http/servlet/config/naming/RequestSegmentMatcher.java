/*
 * Reads the URI once at construction and answers every CharSequence call from that string, so
 * later changes to the request are not seen. A null URI becomes the empty string, giving length 0,
 * so a pattern is matched against empty text instead of failing on null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

/**
 * The request URI as the text a naming rule's regular expression is matched against
 * ({@code StringUtils.expand(regex, text)} gives what its groups capture).
 */
class RequestSegmentMatcher implements CharSequence {

    private final String uri;

    RequestSegmentMatcher(HttpRequestData request) {
        String value = request.getRequestUrl();
        this.uri = value == null ? "" : value;
    }

    @Override
    public int length() {
        return uri.length();
    }

    @Override
    public char charAt(int index) {
        return uri.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return uri.subSequence(start, end);
    }

    @Override
    public String toString() {
        return uri;
    }
}
