package org.jalrenor.client.http.auth;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * A request interceptor that authenticates each request up front with the scheme of its subclass,
 * so the first request already carries the Authorization header.
 */
public abstract class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    protected abstract ContextAwareAuthScheme getAuthScheme();

    /**
     * @throws org.apache.http.auth.AuthenticationException when the scheme cannot authenticate the request
     */
    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        CredentialsProvider credentialsProvider = HttpClientContext.adapt(context).getCredentialsProvider();
        request.addHeader(getAuthScheme().authenticate(
                credentialsProvider == null ? null : credentialsProvider.getCredentials(AuthScope.ANY), request, context));
    }
}
