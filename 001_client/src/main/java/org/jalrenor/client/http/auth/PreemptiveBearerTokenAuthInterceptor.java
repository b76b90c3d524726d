package org.jalrenor.client.http.auth;

/**
 * A Request interceptor that injects preemptive Bearer Token Authentication.
 *
 */
public class PreemptiveBearerTokenAuthInterceptor extends PreemptiveAuthInterceptor {

    private final BearerScheme authScheme;

    public PreemptiveBearerTokenAuthInterceptor(BearerScheme authScheme) {
        this.authScheme = authScheme;
    }

    /**
     * @return Return the Bearer Token Scheme.
     */
    @Override
    protected BearerScheme getAuthScheme() {
        // Always the scheme passed to the constructor; it is never replaced.
        return authScheme;
    }
}
