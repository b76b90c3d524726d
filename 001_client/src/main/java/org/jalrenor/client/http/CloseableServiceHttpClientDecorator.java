package org.jalrenor.client.http;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Prefixes relative request paths with the service name. For example, with service "xray",
 * "/api/v1/ping" becomes "/xray/api/v1/ping".
 */
public class CloseableServiceHttpClientDecorator extends CloseableHttpClientDecorator {
    private final String service;

    /**
     * Calls into
     * {@link CloseableHttpClientDecorator#CloseableHttpClientDecorator(CloseableHttpClient, PoolingHttpClientConnectionManager, boolean, RequestConfig)}
     *
     * @param closeableHttpClient     an already initialized {@link CloseableHttpClient}
     * @param clientConnectionManager an already initialized {@link PoolingHttpClientConnectionManager}
     * @param useKerberos             boolean expression describing if Authorization header should be added to the request
     *                                created previously
     * @param requestConfig           is an already initialized {@link RequestConfig} object
     * @param service                 the service's name
     */
    public CloseableServiceHttpClientDecorator(CloseableHttpClient closeableHttpClient, PoolingHttpClientConnectionManager clientConnectionManager, boolean useKerberos, RequestConfig requestConfig, String service) {
        super(closeableHttpClient, clientConnectionManager, useKerberos, requestConfig);
        this.service = service;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // The parent receives a rewritten copy built from the request, not the caller's request
        // object.
        return super.doExecute(target, getUpdatedRequest(request), context);
    }

    /**
     * Only one leading slash is stripped: "api/ping" and "/api/ping" both become "/xray/api/ping",
     * but "//a" becomes "/xray//a".
     */
    private HttpRequest getUpdatedRequest(HttpRequest request) {
        // If the request is an absolute URL, do not change the request
        if (request.getRequestLine().getUri().matches("^https?://.*")) {
            return request;
        }
        // Remove the leading "/" so it isn't doubled after the service prefix
        String currentUri = StringUtils.removeStart(request.getRequestLine().getUri(), "/");

        // Return new request with service as the URL prefix
        return RequestBuilder.copy(request).setUri("/" + service + "/" + currentUri).build();
    }
}
