package org.jalrenor.client.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import lombok.Getter;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.client.util.KeyStoreProvider;

/**
 * Base of the HTTP client builders: timeouts, request interceptors, a proxy with its no-proxy list,
 * a default host for requests that name none, and a client certificate for TLS.
 *
 * @param <T> the type of the concrete builder, returned by the fluent setters
 */
@SuppressWarnings("unchecked")
public abstract class HttpBuilderBase<T extends HttpBuilderBase> {
    protected HttpClientBuilder builder = HttpClientBuilder.create();
    protected HttpHost defaultHost;
    protected String noProxyHosts;
    protected JFrogAuthScheme chosenAuthScheme;
    private int connectionTimeout;
    private int socketTimeout;
    private ProxyProvider proxyProvider;
    @Getter
    private String clientCertAlias;
    @Getter
    private KeyStoreProvider clientCertKeyStoreProvider;

    public T connectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return (T) this;
    }

    public T socketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return (T) this;
    }

    /**
     * A null interceptor adds nothing.
     */
    public T addRequestInterceptor(HttpRequestInterceptor interceptor) {
        if (interceptor != null) {
            builder.addInterceptorLast(interceptor);
        }
        return (T) this;
    }

    /**
     * A null proxy adds nothing.
     */
    public T proxy(ProxyConfig proxyConfig) {
        if (proxyConfig != null) {
            HttpHost proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort());
            this.proxyProvider = () -> proxy;
        }
        return (T) this;
    }

    /**
     * Comma-separated hosts that are reached without the proxy.
     */
    public T noProxyHosts(String noProxyHosts) {
        this.noProxyHosts = noProxyHosts;
        return (T) this;
    }

    public T clientCertAlias(String clientCertAlias) {
        this.clientCertAlias = clientCertAlias;
        return (T) this;
    }

    public T clientCertKeyStoreProvider(KeyStoreProvider clientCertKeyStoreProvider) {
        this.clientCertKeyStoreProvider = clientCertKeyStoreProvider;
        return (T) this;
    }

    public CloseableHttpClient build() {
        return build(false);
    }

    public CloseableHttpClient build(boolean withParams) {
        PoolingHttpClientConnectionManager connectionMgr = configConnectionManager();
        builder.setRoutePlanner(buildRoutePlanner(noProxyHosts));
        // Also the base of the config that the client makes of a request's params
        builder.setDefaultRequestConfig(getDefaultRequestConfig());
        boolean useKerberos = chosenAuthScheme == JFrogAuthScheme.SPNEGO;
        if (withParams) {
            return new CloseableHttpClientWithParamsDecorator(builder.build(), connectionMgr, useKerberos, getDefaultRequestConfig());
        }
        return new CloseableHttpClientDecorator(builder.build(), connectionMgr, useKerberos, getDefaultRequestConfig());
    }

    /**
     * A connection manager whose https sockets present the client key under the alias when a key
     * store provider is set; trust stays the JVM's default.
     */
    protected PoolingHttpClientConnectionManager configConnectionManager() {
        PoolingHttpClientConnectionManager connectionMgr = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new SSLConnectionSocketFactory(buildSslContext()))
                        .build());
        builder.setConnectionManager(connectionMgr);
        return connectionMgr;
    }

    private SSLContext buildSslContext() {
        try {
            if (clientCertKeyStoreProvider == null) {
                return SSLContexts.createDefault();
            }
            // The alias is taken now, so a later change to this builder leaves the built client as it is
            String alias = clientCertAlias;
            return SSLContexts.custom()
                    .loadKeyMaterial(clientCertKeyStoreProvider.provide(), clientCertKeyStoreProvider.getPassword(),
                            alias == null ? null : (aliases, socket) -> alias)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up TLS with the client certificate", e);
        }
    }

    /**
     * A request with no host of its own goes to the default host; with a proxy set, requests go
     * through it except to the hosts of the comma-separated no-proxy list.
     */
    protected HttpRoutePlanner buildRoutePlanner(String noProxyHosts) {
        return new DefaultRoutePlanner(null) {
            @Override
            public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
                return super.determineRoute(host == null ? defaultHost : host, request, context);
            }

            @Override
            protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) {
                if (proxyProvider == null || isNoProxyHost(target.getHostName(), noProxyHosts)) {
                    return null;
                }
                return proxyProvider.getProxy();
            }
        };
    }

    private static boolean isNoProxyHost(String host, String noProxyHosts) {
        if (noProxyHosts == null) {
            return false;
        }
        for (String noProxyHost : noProxyHosts.split(",")) {
            if (noProxyHost.trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    protected RequestConfig getDefaultRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
    }
}
