/*
 * Single pass over the URI that drops path-parameter text and collapses runs of slashes. It
 * returns null for null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A request URI in the form requests are compared and logged in: without the path parameters a container appends
 * to a segment (";name=value", such as a session id) and with runs of slashes made one.
 */
public final class UriNormalizer {

    private UriNormalizer() {
    }

    public static String normalize(String uri) {
        if (uri == null) {
            return null;
        }
        StringBuilder normalized = new StringBuilder(uri.length());
        boolean inParameters = false;
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            // A ';' starts skipping characters until the next '/', which ends the parameter and is
            // itself kept. For example, "/a;jsessionid=1//b" becomes "/a/b": "jsessionid=1" is
            // skipped, the first '/' is kept after 'a', and the second '/' is dropped.
            if (c == ';') {
                inParameters = true;
            } else if (c == '/') {
                inParameters = false;
                // A slash is appended only when the output is empty or does not already end in
                // one. So "//" yields "/", and a trailing slash stays.
                if (normalized.length() == 0 || normalized.charAt(normalized.length() - 1) != '/') {
                    normalized.append(c);
                }
            } else if (!inParameters) {
                normalized.append(c);
            }
        }
        return normalized.toString();
    }
}
