/*
 * Sends GET or POST requests through one pooled Apache HttpClient and turns each answer into a
 * ControllerResponse holding the status code and the whole body as text. The constructor fixes the
 * socket factory for each scheme, the pool and a single timeout. execute builds the request from a
 * RequestInfo, runs it, reads the body through a ClosingResponseStream and closes that stream
 * before returning. closeIdleConnections is upkeep for the shared pool.
 */
package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The agent's pooled HTTP client. Plain connections use httpclient's socket factory; SSL connections go through
 * {@link ErrorLoggingSocketFactory}, which logs connection failures and checks the controller's host name.
 */
public class HttpConnection {

    private final AgentLogger log;
    private final PoolingHttpClientConnectionManager connections;
    private final CloseableHttpClient client;

    /**
     * @param sslContext the context of SSL connections; null when the controller is reached without SSL
     */
    public HttpConnection(AgentLogger log, SSLContext sslContext, int timeoutMs) {
        this.log = log;
        // http is always registered; https gets a factory only when an SSL context is given, so
        // without one no https URL has a socket factory.
        RegistryBuilder<ConnectionSocketFactory> factories = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        if (sslContext != null) {
            factories.register("https", new ErrorLoggingSocketFactory(log, sslContext));
        }
        Registry<ConnectionSocketFactory> registry = factories.build();
        this.connections = new PoolingHttpClientConnectionManager(registry);
        // One value serves three limits: connecting, waiting between bytes while reading, and
        // waiting for a free pooled connection. For example, 5000 gives each step up to 5 s.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs).build();
        // With retries disabled a request is attempted once, so a POST that fails part-way is not
        // sent again.
        this.client = HttpClients.custom().setConnectionManager(connections).setDefaultRequestConfig(config)
                .disableAutomaticRetries().build();
    }

    /**
     * Sends the request and reads the whole answer; never throws: a request that got no answer gives a failed
     * response holding the exception.
     */
    public ControllerResponse execute(RequestInfo info) {
        HttpRequestBase request;
        // Any method other than exactly GET, such as PUT or a lower-case get, is sent as a POST.
        if ("GET".equals(info.getMethod())) {
            request = new HttpGet(info.getUrl());
        } else {
            HttpEntityEnclosingRequestBase post = new HttpPost(info.getUrl());
            // A null body gives a POST without an entity; the content type is used only with a
            // body, and UTF-8 is attached to it as the charset.
            if (info.getBody() != null) {
                post.setEntity(new ByteArrayEntity(info.getBody(), ContentType.create(info.getContentType(),
                        StandardCharsets.UTF_8)));
            }
            request = post;
        }
        try {
            CloseableHttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            // An answer without an entity reads as an empty string instead of failing.
            InputStream content = entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
            ClosingResponseStream stream = new ClosingResponseStream(this, content, response, log, info);
            // The finally closes the stream whether reading succeeds or throws; an IOException
            // from either step lands in the catch below.
            try {
                return new ControllerResponse(response.getStatusLine().getStatusCode(), readAll(stream), null);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(info.describe() + " failed", e);
            }
            // Status 0 with a null body and the exception marks a request that got no answer.
            return new ControllerResponse(0, null, e);
        }
    }

    /** Closes the pooled connections that were idle for longer than the given time. */
    public void closeIdleConnections(long idleMs) {
        // Connections past their keep-alive expiry are closed first, then those idle longer than
        // idleMs.
        connections.closeExpiredConnections();
        connections.closeIdleConnections(idleMs, TimeUnit.MILLISECONDS);
    }

    public void close() throws IOException {
        client.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream, up to 8192 bytes per chunk.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
