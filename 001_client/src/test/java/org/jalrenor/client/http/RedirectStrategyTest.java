package org.jalrenor.client.http;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.InetAddress;
import java.util.Set;

import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.HttpVersion;
import org.jalrenor.client.util.DenylistValidator;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedirectStrategyTest {
    private final DenylistValidator validator = new DenylistValidator(Set.of("127.0.0.3", "bad.test"), CacheBuilder.newBuilder().build());

    @Test
    void defaultStrategyFollowsNoRedirectToADenylistedHost() throws Exception {
        JFrogDefaultRedirectStrategy strategy = new JFrogDefaultRedirectStrategy(validator);
        try (LocalServer server = new LocalServer()) {
            assertEquals(200, status(strategy, server, server.url("loop.test", "/ok")));
            // The Location names a listed address, so the 302 comes back unfollowed.
            assertEquals(302, status(strategy, server, server.url("127.0.0.3", "/blocked")));
            assertEquals(302, status(strategy, server, server.url("bad.test", "/blocked")));
            // A relative location stays on the host
            assertEquals(200, status(strategy, server, "/relative"));
        }
        // Neither a location with an authority but no host, nor one whose check fails, is followed
        assertFalse(strategy.isRedirected(new HttpGet("http://127.0.0.1/"), redirect("http://:80/"), new BasicHttpContext()));
        assertFalse(strategy.isRedirected(new HttpGet("http://127.0.0.1/"), redirect("http://unknown.test/"), new BasicHttpContext()));
    }

    @Test
    void strategyFollowsLoopbackOnlyFromLoopback() throws Exception {
        // The loader resolves a host and reports whether its address is loopback. A lookup failure
        // is rethrown unchecked, so the cache passes it on when the strategy asks.
        LoadingCache<String, Boolean> loopbackHosts = CacheBuilder.newBuilder().build(CacheLoader.from(host -> {
            try {
                return InetAddress.getByName(host).isLoopbackAddress();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        JFrogRedirectStrategy strategy = new JFrogRedirectStrategy(loopbackHosts, validator);
        try (LocalServer server = new LocalServer()) {
            assertEquals(200, status(strategy, server, server.url("loop.test", "/ok")));
            assertEquals(302, status(strategy, server, server.url("127.0.0.3", "/blocked")));
        }
        String loopback = "http://127.0.0.1/";
        assertTrue(strategy.isRedirected(new HttpGet("http://198.51.100.20/"), redirect("http://198.51.100.21/"), new BasicHttpContext()));
        assertFalse(strategy.isRedirected(new HttpGet("http://198.51.100.20/"), redirect(loopback), new BasicHttpContext()));
        // Only GET and HEAD yield the request's URI, so a loopback redirect from a POST is blocked
        assertFalse(strategy.isRedirected(new HttpPost(loopback), redirect(loopback), new BasicHttpContext()));
        // A failing check blocks the redirect
        assertFalse(strategy.isRedirected(new HttpGet(loopback), redirect("http://unknown.test/"), new BasicHttpContext()));
    }

    private static BasicHttpResponse redirect(String location) {
        // A bare 302 with only a Location header is all isRedirected needs here.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found");
        response.setHeader("Location", location);
        return response;
    }

    private static int status(RedirectStrategy strategy, LocalServer server, String location) throws Exception {
        try (CloseableHttpClient client = HttpClients.custom().setRedirectStrategy(strategy).build();
             CloseableHttpResponse response = client.execute(new HttpGet(server.url("127.0.0.1", "/redirect?to=" + location)))) {
            return response.getStatusLine().getStatusCode();
        }
    }
}
