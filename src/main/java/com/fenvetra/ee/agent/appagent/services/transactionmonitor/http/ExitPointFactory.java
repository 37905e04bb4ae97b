/*
 * Turns an outgoing java.net.URL or URI into an HttpExitCallInfo, filling a missing port with the
 * scheme's default; a null argument gives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import java.net.URI;
import java.net.URL;

/**
 * The HTTP call an outgoing URL or URI stands for: scheme, host, port (the scheme's default port when the address
 * gives none), path and query.
 */
public final class ExitPointFactory {

    private ExitPointFactory() {
    }

    public static HttpExitCallInfo fromUrl(URL url) {
        if (url == null) {
            return null;
        }
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return new HttpExitCallInfo(url.getProtocol(), url.getHost(), port, url.getPath(), url.getQuery());
    }

    public static HttpExitCallInfo fromUri(URI uri) {
        if (uri == null) {
            return null;
        }
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        // The raw path and query keep their percent-encoding, as URL.getPath and getQuery do in
        // fromUrl.
        return new HttpExitCallInfo(uri.getScheme(), uri.getHost(), port, uri.getRawPath(), uri.getRawQuery());
    }
}
