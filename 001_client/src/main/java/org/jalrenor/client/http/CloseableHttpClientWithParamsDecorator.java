package org.jalrenor.client.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpParamsNames;
import org.apache.http.protocol.HttpContext;

/**
 * Used for decorating the default behaviour of closing the used resources of a {@link CloseableHttpClient}.
 * This Decorator uses {@link CloseableHttpClientDecorator} but gives back {@link HttpParams} object instead of
 * letting the corresponding {@link org.apache.http.client.HttpClient} methods throw {@link UnsupportedOperationException}.
 */
@SuppressWarnings("deprecation")
public class CloseableHttpClientWithParamsDecorator extends CloseableHttpClientDecorator {
    /**
     * Fallback store used only when the wrapped client's getParams throws
     * UnsupportedOperationException. It starts empty, so doExecute finds no default proxy unless
     * one was set on it.
     */
    private final HttpParams params = new BasicHttpParams();

    /**
     * Calls into
     * {@link CloseableHttpClientDecorator#CloseableHttpClientDecorator(CloseableHttpClient, PoolingHttpClientConnectionManager, boolean, RequestConfig)}
     *
     * @param closeableHttpClient     an already initialized {@link CloseableHttpClient}
     * @param clientConnectionManager an already initialized {@link PoolingHttpClientConnectionManager}
     * @param useKerberos             boolean expression describing if Authorization header should be added to the request
     *                                created previously
     * @param requestConfig           is an already initialized {@link RequestConfig} object
     */
    public CloseableHttpClientWithParamsDecorator(CloseableHttpClient closeableHttpClient, PoolingHttpClientConnectionManager clientConnectionManager, boolean useKerberos, RequestConfig requestConfig) {
        super(closeableHttpClient, clientConnectionManager, useKerberos, requestConfig);
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // Copy the client's default proxy into the request params when the request has no proxy of its own.
        Object defaultProxy = getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
        // Without a client-level default proxy, the request passes through unchanged.
        if (defaultProxy != null) {
            HttpParams params = request.getParams();
            // The proxy is copied only when the request params can list their names and set no
            // proxy themselves. A proxy set on the request wins.
            if (params instanceof HttpParamsNames && params.getParameter(ConnRoutePNames.DEFAULT_PROXY) == null) {
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, defaultProxy);
            }
        }
        return super.doExecute(target, request, context);
    }

    @Deprecated
    @Override
    public HttpParams getParams() {
        // If super.getParams() throws UnsupportedOperationException, fall back to the local HttpParams
        try {
            return super.getParams();
        } catch (UnsupportedOperationException e) {
            // The same instance is returned on every call, so values set through it persist for
            // the client's lifetime.
            return this.params;
        }
    }
}
