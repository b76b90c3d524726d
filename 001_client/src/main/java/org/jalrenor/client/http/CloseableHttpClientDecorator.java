/*
 * Wraps a built client so that every request gets the builder's default request config unless its
 * context already carries one, and so that closing the wrapper also closes the pooling connection
 * manager. Each execute call of the base class reaches the wrapped client through doExecute.
 * getParams and getConnectionManager forward to the wrapped client unchanged.
 */
package org.jalrenor.client.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Hands requests on to the wrapped client with the builder's request config, and closes the
 * connection manager together with the client.
 */
@SuppressWarnings("deprecation")
public class CloseableHttpClientDecorator extends CloseableHttpClient {
    private final CloseableHttpClient closeableHttpClient;
    private final PoolingHttpClientConnectionManager clientConnectionManager;
    private final boolean useKerberos;
    private final RequestConfig requestConfig;

    public CloseableHttpClientDecorator(CloseableHttpClient closeableHttpClient, PoolingHttpClientConnectionManager clientConnectionManager, boolean useKerberos, RequestConfig requestConfig) {
        this.closeableHttpClient = closeableHttpClient;
        this.clientConnectionManager = clientConnectionManager;
        this.useKerberos = useKerberos;
        this.requestConfig = requestConfig;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // A null context gets a fresh BasicHttpContext to hold the config attribute. A caller's
        // own context is written to directly, so the attribute set below stays on it for later
        // requests that reuse that context.
        HttpContext localContext = context == null ? new BasicHttpContext() : context;
        // A config of the request's own still wins over this default.
        if (localContext.getAttribute(HttpClientContext.REQUEST_CONFIG) == null) {
            localContext.setAttribute(HttpClientContext.REQUEST_CONFIG, requestConfig);
        }
        return closeableHttpClient.execute(target, request, localContext);
    }

    @Override
    public HttpParams getParams() {
        // The client from HttpClientBuilder.build throws UnsupportedOperationException here, as
        // HttpBuilderTest expects.
        return closeableHttpClient.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return closeableHttpClient.getConnectionManager();
    }

    @Override
    public void close() throws IOException {
        closeableHttpClient.close();
        // The manager is closed after the client, so the pool lives exactly as long as this
        // wrapper. If the client's close throws, this line is not reached.
        clientConnectionManager.close();
    }
}
