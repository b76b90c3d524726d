/*
 * Exercises HttpBuilder clients against LocalServer instances, which echo the path and record the
 * last request line and body size. The cases cover: request interceptors run in the order added
 * while null ones are skipped; the route planner sends hosts through the proxy except those on the
 * no-proxy list; the build(true) client routes by its params' default proxy while the builder's
 * socket timeout still applies; and HttpTrafficCountingEntity counts body bytes.
 */
package org.jalrenor.client.http;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.http.model.ProxyConfig;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Deprecation is suppressed for getParams and ConnRoutePNames, the old params API that build(true)
 * clients serve.
 */
@SuppressWarnings("deprecation")
class HttpBuilderTest {

    @Test
    void sendsRequestsThatTheInterceptorSees() throws Exception {
        List<String> seen = new ArrayList<>();
        try (LocalServer server = new LocalServer();
             CloseableHttpClient client = new HttpBuilder()
                     .connectionTimeout(2000)
                     .socketTimeout(2000)
                     .addRequestInterceptor((request, context) -> seen.add(request.getRequestLine().getUri()))
                     .addRequestInterceptor(null)
                     .proxy(null)
                     .build()) {
            for (String path : List.of("/a", "/b")) {
                try (CloseableHttpResponse response = client.execute(new HttpGet(server.url("127.0.0.1", path)))) {
                    // LocalServer answers with the path as the body, so a matching body shows the
                    // request arrived with its URI unchanged.
                    assertEquals(path, EntityUtils.toString(response.getEntity()));
                }
            }
            // The null interceptor and the null proxy added nothing, so the recording interceptor
            // saw exactly the two requests, in order.
            assertEquals(List.of("/a", "/b"), seen);
        }
    }

    @Test
    void proxiesAllButTheNoProxyHosts() throws Exception {
        try (LocalServer proxy = new LocalServer(); LocalServer target = new LocalServer();
             CloseableHttpClient client = new HttpBuilder()
                     .proxy(new ProxyConfig("127.0.0.1", proxy.port()))
                     .noProxyHosts("other.test, localhost")
                     .build()) {
            // loop.test is not on the no-proxy list, so the request goes to the proxy server.
            client.execute(new HttpGet(target.url("loop.test", "/via-proxy"))).close();
            // A proxied request line carries the absolute URI, which is why the proxy records the
            // full target URL.
            assertEquals(target.url("loop.test", "/via-proxy"), proxy.lastUri.toString());
            // After trimming, " localhost" equals the host ignoring case, so this request bypasses
            // the proxy.
            client.execute(new HttpGet(target.url("localhost", "/direct"))).close();
            // The target records only the path, as a direct request line carries no scheme or
            // host.
            assertEquals("/direct", target.lastUri.toString());
        }
    }

    @Test
    void clientWithParamsCopiesItsDefaultProxyIntoRequestParams() throws Exception {
        try (LocalServer proxy = new LocalServer(); LocalServer target = new LocalServer();
             CloseableHttpClient client = new HttpBuilder().build(true)) {
            // The proxy is set only as a client-level param, not through proxy(), so the route
            // planner alone would send the request directly.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", proxy.port()));
            HttpGet withParams = new HttpGet(target.url("127.0.0.1", "/with-params"));
            // Any request param gives the request params of its own, and the proxy assertion shows
            // the client's default proxy still reaches it.
            withParams.getParams().setParameter("any", "value");
            client.execute(withParams).close();
            assertEquals(target.url("127.0.0.1", "/with-params"), proxy.lastUri.toString());
            client.execute(new HttpGet(target.url("127.0.0.1", "/plain"))).close();
            // A request with no params of its own also goes through the proxy.
            assertEquals(target.url("127.0.0.1", "/plain"), proxy.lastUri.toString());
        }
        // The builder's timeouts still hold for a request whose params carry the proxy
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             CloseableHttpClient client = new HttpBuilder().socketTimeout(300).build(true)) {
            // The silent socket's backlog of one lets the connection open, but nothing is ever
            // accepted or answered, so the read waits on the 300 ms socket timeout.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", silent.getLocalPort()));
            // The five-second limit turns a hang, which would mean the timeout was lost, into a
            // failure.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(SocketTimeoutException.class, () -> client.execute(new HttpGet("http://127.0.0.1:1/"))));
        }
        try (CloseableHttpClient client = new HttpBuilder().build()) {
            // The plain build wraps a client whose getParams throws, so only build(true) supports
            // the params API.
            assertThrows(UnsupportedOperationException.class, client::getParams);
        }
    }

    @Test
    void countsTheBodyBytesSent() throws Exception {
        try (LocalServer server = new LocalServer(); CloseableHttpClient client = new HttpBuilder().build()) {
            HttpPost post = new HttpPost(server.url("127.0.0.1", "/upload"));
            post.setEntity(new StringEntity("twelve bytes"));
            // The counter starts at 0 and only grows as the wrapped entity is written.
            TrafficCounter counter = HttpTrafficCountingEntity.createTrafficCounter(post);
            assertEquals(0, counter.getByteCount());
            client.execute(post).close();
            // "twelve bytes" is 12 ASCII characters, so both the counter and the server's read
            // body size come to 12.
            assertEquals(12, counter.getByteCount());
            assertEquals(12, server.lastBodySize);
            // A post without an entity gets the shared EMPTY counter, compared by identity.
            assertTrue(TrafficCounter.EMPTY == HttpTrafficCountingEntity.createTrafficCounter(new HttpPost("/none")));
        }
    }
}
