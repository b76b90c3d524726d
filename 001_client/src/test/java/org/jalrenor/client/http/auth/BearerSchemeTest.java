/*
 * Checks that PreemptiveBearerTokenAuthInterceptor sends the BearerScheme's token in the
 * Authorization header without waiting for a challenge, and that the scheme's retry limit is
 * counted per HttpContext. A loopback HttpServer records each Authorization header and answers
 * 200, so the list shows which requests reached it and with what token.
 */
package org.jalrenor.client.http.auth;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.client.http.HttpBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BearerSchemeTest {

    @Test
    void firstRequestCarriesTheTokenUntilRetriesAreSpent() throws Exception {
        List<String> authorizations = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (CloseableHttpClient client = new HttpBuilder().addRequestInterceptor(new PreemptiveBearerTokenAuthInterceptor(scheme("t0k3n", 2))).build();
             CloseableHttpClient blank = new HttpBuilder().addRequestInterceptor(new PreemptiveBearerTokenAuthInterceptor(scheme(" ", -1))).build()) {
            // Sharing one context lets the retry count build up: with a limit of 2, the first two
            // calls pass and the third is refused.
            HttpContext context = HttpClientContext.create();
            client.execute(new HttpGet(url), context).close();
            client.execute(new HttpGet(url), context).close();
            assertEquals(List.of("Bearer t0k3n", "Bearer t0k3n"), authorizations);
            // A third request in the same context exceeds the two allowed
            assertAuthenticationFails(() -> client.execute(new HttpGet(url), context));
            // A fresh context starts the count again
            client.execute(new HttpGet(url)).close();
            assertAuthenticationFails(() -> blank.execute(new HttpGet(url)));
            // Three headers come from the two calls in the shared context and the fresh-context
            // call; the refused third call and the blank-token call never reached the server.
            assertEquals(3, authorizations.size());
        } finally {
            server.stop(0);
        }
    }

    private static void assertAuthenticationFails(org.junit.jupiter.api.function.Executable request) {
        // execute wraps the AuthenticationException raised while the request is prepared in a
        // ClientProtocolException, so the cause is what identifies the failure.
        ClientProtocolException e = assertThrows(ClientProtocolException.class, request);
        assertInstanceOf(AuthenticationException.class, e.getCause());
    }

    private static BearerScheme scheme(String token, int maxRetries) {
        // getToken ignores its arguments and returns the fixed token, so schemes differ only in
        // token and retry limit.
        return new BearerScheme(null, maxRetries) {
            @Override
            public String getToken(Credentials credentials, HttpRequest request, HttpContext context) {
                return token;
            }
        };
    }
}
