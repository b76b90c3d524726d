/*
 * Builds an Authorization header that carries a bearer token, which subclasses supply through
 * getToken. Each request is authenticated on its own, since the scheme is not connection-based and
 * always reports itself complete. When a retry cap is set, a counter stored in the HttpContext
 * limits how many times one context can be authenticated.
 */
package org.jalrenor.client.http.auth;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;

/**
 * This is the Bearer Token Authentication Scheme used by Http clients to authenticate the request.
 */
public abstract class BearerScheme extends RFC2617Scheme {

    private static final String AUTH_COUNT = "auth_count";
    /**
     * -1 turns the cap off; any other value is the number of authenticate calls allowed per
     * context.
     */
    private int authMaxAllowedRetries = -1;
    protected TokenProvider tokenProvider;

    public BearerScheme(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    public BearerScheme(TokenProvider tokenProvider, int authMaxAllowedRetries) {
        this(tokenProvider);
        this.authMaxAllowedRetries = authMaxAllowedRetries;
    }

    @Override
    public String getSchemeName() {
        return "Bearer";
    }

    @Override
    public boolean isConnectionBased() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
        // A fresh context starts the counter over, so with this overload only a cap below 1 makes
        // the call throw.
        return authenticate(credentials, request, new BasicHttpContext());
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context) throws AuthenticationException {
        if (authMaxAllowedRetries != -1) {
            // Calls that share a context add to one counter: with a cap of 2, they store 1 and
            // then 2, and the third call computes 3 and throws.
            int authCount = context.getAttribute(AUTH_COUNT) == null ? 1 : (int) context.getAttribute(AUTH_COUNT) + 1;
            if (authCount > authMaxAllowedRetries) {
                throw new AuthenticationException("Exceeded authentication maximum allowed retries (" + authMaxAllowedRetries + ")");
            }
            context.setAttribute(AUTH_COUNT, authCount);
        }
        String token = getToken(credentials, request, context);
        if (StringUtils.isBlank(token)) {
            String req = request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri();
            throw new AuthenticationException("Cannot Authenticate request " + req + ", cannot retrieve token.");
        }

        // 32 is only the starting capacity. BufferedHeader splits the full "Authorization: Bearer
        // <token>" line into a name and a value.
        CharArrayBuffer buffer = new CharArrayBuffer(32);
        buffer.append(HttpHeaders.AUTHORIZATION);
        buffer.append(": Bearer ");
        buffer.append(token);
        return new BufferedHeader(buffer);
    }

    /**
     * A null or blank result makes authenticate throw AuthenticationException.
     */
    public abstract String getToken(Credentials credentials, HttpRequest request, HttpContext context);
}
