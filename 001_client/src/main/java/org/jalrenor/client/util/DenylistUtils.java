package org.jalrenor.client.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.jalrenor.client.http.DenylistHttpBuilder;

/**
 * Utility class for preventing http requests to blocked hosts.
 */
public class DenylistUtils {

    private final DenylistValidator validator;
    private final SysConfig sysConfig;
    private final Cache<String, Boolean> cache;
    private int timeoutMillis;

    public DenylistUtils(final SysConfig sysConfig) {
        this(sysConfig, CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(Duration.ofDays(1)).build());
    }

    public DenylistUtils(final SysConfig sysConfig, Cache<String, Boolean> cache) {
        this.sysConfig = sysConfig;
        this.cache = cache;
        this.validator = new DenylistValidator(new DenylistLoader(sysConfig).getDenylist(), cache);
        this.validator.setNeedBlockLoopback(sysConfig.getBoolean("shared.security.denylist.block.loopback", false));
        this.validator.setNeedBlockPrivateRange(sysConfig.getBoolean("shared.security.denylist.block.private.range", false));
        this.timeoutMillis = 5000;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Test if a host is denylisted.
     * Beware that this will also resolve DNS names that are not denylisted!
     * This can take time!
     *
     * @param host The host to test.
     * @return True if the host is denylisted, false otherwise.
     */
    public boolean testIsDenylisted(String host) {
        return validator.isBlocked(host);
    }

    /**
     * Test if a host can be connected to.
     *
     * @param builder The builder to use for the connection.
     * @param request The request to use for the connection.
     * @return The response of the connection.
     * @throws IOException If the connection fails.
     */
    public CloseableHttpResponse testConnection(DenylistHttpBuilder builder, HttpUriRequest request) throws IOException {
        Instant start = Instant.now();
        try (var client = builder.connectionTimeout(timeoutMillis).socketTimeout(timeoutMillis).build()) {
            start = Instant.now();
            CloseableHttpResponse response = client.execute(request);
            // The body is read now, since closing the client shuts the connection that it comes on
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            Instant end = Instant.now();
            sleepIfNeeded(timeoutMillis, Duration.between(start, end));
            return response;
        } catch (Exception e) {
            Instant end = Instant.now();
            sleepIfNeeded(timeoutMillis, Duration.between(start, end));
            throw e;
        }
    }

    public CloseableHttpResponse testConnection(HttpUriRequest request) throws IOException {
        return testConnection(new DenylistHttpBuilder(sysConfig,cache), request);
    }

    /**
     * Sleeps for the given time minus the elapsed time.
     *
     * @param timeout The timeout in milliseconds.
     * @param elapsed The time elapsed during the request.
     */
    private void sleepIfNeeded(long timeout, Duration elapsed) {
        long waitFor = timeout - elapsed.toMillis();
        if (waitFor > 0) {
            try {
                Thread.sleep(waitFor);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
