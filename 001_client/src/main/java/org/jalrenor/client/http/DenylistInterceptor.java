package org.jalrenor.client.http;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.client.util.DenylistValidator;

/**
 * {@link HttpRequestInterceptor} for verifying that the URL does not match any of the denylist.
 */
public class DenylistInterceptor implements HttpRequestInterceptor {
    private final DenylistValidator denylistValidator;

    public DenylistInterceptor(DenylistValidator denylistValidator) {
        this.denylistValidator = denylistValidator;
    }

    /**
     * Intercepts and assert the actual {@link HttpRequest}.
     *
     * @param httpRequest the {@link HttpRequest} to process
     * @param httpContext the {@link HttpContext} to use
     * @throws IOException thrown when there was an IO problem
     */
    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws IOException {
        // Resolving HTTP target URL according to:
        // - HttpCore javadoc of HttpRequestWrapper
        // - HttpCore javadoc of HttpContext.HTTP_TARGET_HOST
        // - `getParams`'s note at HttpClient, org.apache.http.client.HttpClient.execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.client.ResponseHandler<? extends T>)
        HttpHost target = Optional.ofNullable(((HttpRequestWrapper) httpRequest).getTarget())
                .orElseGet(() -> (HttpHost) httpContext.getAttribute(HttpClientContext.HTTP_TARGET_HOST));
        // The cast above requires an HttpRequestWrapper. The wrapper's own target is preferred,
        // and the context's target host is used only when the wrapper has none. With neither, the
        // request fails with UnknownHostException (an IOException) instead of being sent
        // unchecked.
        if (target == null) {
            throw new UnknownHostException("Failed to extract host");
        }
        denylistValidator.assertIsDenylisted(target);
    }
}
