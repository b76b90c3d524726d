/*
 * Decides whether Apache HttpClient follows a redirect: the default redirect check must pass, and
 * the Location target must not be blocked. A target is blocked if its host address is denylisted,
 * or if its host maps to true in the caller-supplied hosts cache while the original request's host
 * does not. Any exception while deciding blocks the redirect.
 */
package org.jalrenor.client.http;

import com.google.common.cache.LoadingCache;

import inet.ipaddr.HostName;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.client.util.DenylistValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFrogRedirectStrategy extends DefaultRedirectStrategy {
    private static final Logger log = LoggerFactory.getLogger(JFrogRedirectStrategy.class);
    private final LoadingCache<String, Boolean> hostsCache;
    private final DenylistValidator denylistValidator;

    public JFrogRedirectStrategy(LoadingCache<String, Boolean> hostsCache, DenylistValidator denylistValidator) {
        this.hostsCache = hostsCache;
        this.denylistValidator = denylistValidator;
    }

    @Override
    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        // The short-circuit means the block checks only run for responses the default strategy
        // already treats as redirects.
        return super.isRedirected(request, response, context) && !shouldBlockRedirect(request, response);
    }

    private boolean shouldBlockRedirect(HttpRequest request, HttpResponse response) {
        try {
            URI responseRedirectLocation = getResponseRedirectLocation(response);
            // A missing or unparsable Location, or one without a host such as a relative path, is
            // not blocked here.
            if (responseRedirectLocation == null || StringUtils.isEmpty(responseRedirectLocation.getHost())) {
                return false;
            }

            // Deny certain redirects always
            if (denylistValidator.isIPBlocked(new HostName(responseRedirectLocation.getHost()).getAddress())) {
                return true;
            }
            // Deny redirects to loopback only if request was not to loopback
            if (!isInetAddressFromUriLoopback(responseRedirectLocation)) {
                return false;
            }

            URI requestUri = getRequestUri(request);
            // Example: a request to a host cached as false redirected to a host cached as true is
            // blocked, while a request from a host cached as true to another such host is allowed.
            return !isInetAddressFromUriLoopback(requestUri);
        } catch (Exception e) {
            log.error("Unable to determine if redirect should be blocked because of the following: {}", e.getMessage());
            log.debug("Unable to determine if redirect should be blocked because of the following: ", e);
            // Fails closed: cache loading errors or host parsing errors block the redirect rather
            // than allow it.
            return true;
        }
    }

    private boolean isInetAddressFromUriLoopback(URI uri) throws ExecutionException {
        if (uri == null || StringUtils.isEmpty(uri.getHost())) {
            return false;
        }

        // The cache may load the value on a miss, and a loading failure surfaces as
        // ExecutionException, caught in shouldBlockRedirect.
        return hostsCache.get(uri.getHost());
    }

    private URI getResponseRedirectLocation(HttpResponse response) {
        try {
            Header locationHeader = response.getFirstHeader(HttpHeaders.LOCATION);
            // With no Location header the header is null, and the resulting exception, like a
            // malformed value rejected by URI.create, yields null.
            String location = locationHeader.getValue();
            return URI.create(location);
        } catch (Exception e) {
            log.error("Unable to get response redirect location because of the following: {}", e.getMessage());
            log.debug("Unable to get response redirect location because of the following: ", e);
            return null;
        }
    }

    private URI getRequestUri(HttpRequest request) {
        try {
            if (request instanceof HttpGet) {
                return ((HttpGet)request).getURI();
            }
            if (request instanceof HttpHead) {
                return ((HttpHead)request).getURI();
            }
            // Only GET and HEAD yield a URI, so for other methods a redirect to a host cached as
            // true is always blocked.
            return null;
        } catch (Exception e) {
            log.error("Unable to get request URI because of the following: {}", e.getMessage());
            log.debug("Unable to get request URI because of the following: ", e);
            return null;
        }
    }
}
