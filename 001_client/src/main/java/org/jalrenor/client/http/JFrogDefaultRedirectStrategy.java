package org.jalrenor.client.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.client.util.DenylistValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom implementation of {@link DefaultRedirectStrategy} for validating that the redirect URL does not match any of the denylisted items.
 */
public class JFrogDefaultRedirectStrategy extends DefaultRedirectStrategy {
    private static final Logger log = LoggerFactory.getLogger(JFrogDefaultRedirectStrategy.class);

    private final DenylistValidator denylistValidator;

    /**
     * This constructor initiates {@link JFrogDefaultRedirectStrategy} with input of {@link DenylistValidator} object.
     *
     * @param denylistValidator the input {@link DenylistValidator} object
     */
    public JFrogDefaultRedirectStrategy(DenylistValidator denylistValidator) {
        this.denylistValidator = denylistValidator;
    }

    /**
     * Determines if a request should be redirected to a new location given the response from the target host of the original request.
     *
     * @param request  the request executed
     * @param response the response received to the request
     * @param context  the context for the request execution
     * @return {@code true} if the request should be redirected, {@code false} otherwise
     * @throws ProtocolException in case of a protocol error
     */
    @Override
    public boolean isRedirected(final HttpRequest request, final HttpResponse response,
                                final HttpContext context) throws ProtocolException {
        // The denylist is consulted only for responses the parent already treats as redirects, so
        // other responses never have their Location parsed.
        return super.isRedirected(request, response, context) && !shouldBlockRedirect(response);
    }

    /**
     * Check if the redirect should be blocked according to the denylist.
     *
     * @param response the response received to the request
     * @return {@code true} if the redirect should be blocked, {@code false} otherwise
     */
    private boolean shouldBlockRedirect(HttpResponse response) {
        try {
            URI responseRedirectLocation = getResponseRedirectLocation(response);
            // A missing or unparsable Location does not block here; the parent strategy's decision
            // stands.
            if (responseRedirectLocation == null) {
                return false;
            }
            String host = responseRedirectLocation.getHost();
            if (host == null) {
                // A relative location stays on the current host; any other location without a host is not followed.
                return responseRedirectLocation.getRawAuthority() != null;
            }
            // Only the host is checked; the scheme and port of the location play no part.
            return denylistValidator.isBlocked(host);
        } catch (Exception e) {
            // On any exception, log it and do not follow the redirect.
            log.error("Unable to determine if redirect should be blocked because of the following: {}", e.getMessage());
            log.debug("Unable to determine if redirect should be blocked because of the following: ", e);
            // Fails closed: any error during the check blocks the redirect.
            return true;
        }
    }

    /**
     * Get the redirect location from response.
     *
     * @param response the response received to the request
     * @return {@link URI} that represents the redirect URL of the response, {@code null} if the {@link URI} cannot be determined
     */
    private URI getResponseRedirectLocation(HttpResponse response) {
        try {
            // A missing or invalid Location header ends in an exception that is caught below.
            Header locationHeader = response.getFirstHeader(HttpHeaders.LOCATION);
            String location = locationHeader.getValue();
            // URI.create throws IllegalArgumentException on bad syntax, e.g. a space in the path.
            // A relative location is not resolved against the request URI here.
            return URI.create(location);
        } catch (Exception e) {
            // Suppress the exception so the client could work as usual, and log an error.
            log.error("Unable to get response redirect location because of the following: {}", e.getMessage());
            log.debug("Unable to get response redirect location because of the following: ", e);
            // Null means "location unknown", which shouldBlockRedirect treats as not blocked,
            // unlike its own catch, which blocks.
            return null;
        }
    }
}
