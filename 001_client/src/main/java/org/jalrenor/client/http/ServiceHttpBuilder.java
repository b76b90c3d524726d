/*
 * Builds an HTTP client aimed at one named service. The constructor picks the default host: first
 * an enum constant that carries its own URL, then a URL from the service list loader. If neither
 * applies, the host stays unset. build() then fills an unset host with localhost on the internal
 * router port. Only in that case does it return a decorator that prefixes relative request paths
 * with the service name; a host already set gets the plain closeable decorator. The boolean build
 * variant is rejected.
 */
package org.jalrenor.client.http;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.client.util.SysConfigServicelistLoader;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHttpBuilder extends HttpBuilder {
    private static final Logger log = LoggerFactory.getLogger(ServiceHttpBuilder.class);

    private final String service;

    public ServiceHttpBuilder(String service) {
        this(service, new SysConfigServicelistLoader());
    }

    public ServiceHttpBuilder(JFrogService service) {
        this(service, new SysConfigServicelistLoader());
    }

    public ServiceHttpBuilder(JFrogService service, ServicelistLoader loader) {
        this(service.getService(), loader);
    }

    public ServiceHttpBuilder(String service, ServicelistLoader loader) {
        this.service = ArgUtils.requireNonBlank(service, "service cannot be empty");
        ArgUtils.requireSatisfies(loader, Objects::nonNull, "loader cannot be null");
        String normalizedService = service.toUpperCase();
        // The enum lookup is case-sensitive against the lower-case names: "xray" resolves to XRAY,
        // while "XRAY" fails contains and falls through to the loader. A loader without the
        // service leaves defaultHost null for build() to fill.
        if (JFrogService.contains(service) && JFrogService.valueOf(normalizedService).hasUrl()) {
            this.defaultHost = HttpHost.create(JFrogService.valueOf(normalizedService).getUrl());
        } else if (loader.hasService(service)) {
            this.defaultHost = HttpHost.create(loader.getUrl(service));
        }
    }

    @Override
    public CloseableHttpClient build(boolean withParam) {
        // Only the no-argument build() is supported by this builder.
        throw new UnsupportedOperationException();
    }

    @Override
    public CloseableHttpClient build() {
        PoolingHttpClientConnectionManager connectionMgr = configConnectionManager();
        // A blank configured no-proxy list falls back to the NO_PROXY environment variable, which
        // may itself be null.
        String noProxyHostsList = StringUtils.isBlank(this.noProxyHosts) ? System.getenv("NO_PROXY") : this.noProxyHosts;
        boolean isInternal = false;
        if (this.defaultHost == null) {
            try {
                // The port comes from router.entrypoints.internalPort in the system configuration,
                // or 8046 when that key is absent.
                SysConfig sysConfig = new SysConfig.Builder().withHome(SysConfig.detectAbsoluteHomeDir().getAbsolutePath()).build();
                this.defaultHost = new HttpHost("localhost", sysConfig.getInt("router.entrypoints.internalPort", 8046), "http");
            } catch (IllegalStateException e) {
                log.warn("Failed to load the parameters from the system configuration, continue without it. Error: {}", e.getMessage());
                log.debug(e.getMessage(), e);
                // Home detection or configuration loading threw IllegalStateException, so the same
                // 8046 default is used.
                this.defaultHost = new HttpHost("localhost", 8046, "http");
            }
            // Only this localhost fallback gets the service path prefix; a host resolved in the
            // constructor receives paths unchanged.
            isInternal = true;
        }

        // The route planner is set before builder.build(), so both decorators wrap a client that
        // honours the no-proxy list.
        this.builder.setRoutePlanner(buildRoutePlanner(noProxyHostsList));

        if (isInternal) {
            // Choosing SPNEGO turns on the decorator's Kerberos flag.
            return new CloseableServiceHttpClientDecorator(this.builder.build(), connectionMgr, chosenAuthScheme == JFrogAuthScheme.SPNEGO, getDefaultRequestConfig(), service);
        }
        return new CloseableHttpClientDecorator(this.builder.build(), connectionMgr, chosenAuthScheme == JFrogAuthScheme.SPNEGO, getDefaultRequestConfig());
    }

    public enum JFrogService {
        XRAY("xray"),
        ACCESS("access"),
        METADATA("metadata"),
        ARTIFACTORY("artifactory"),
        /**
         * Only LICENSE carries its own URL; the others resolve through the loader or the local
         * router fallback.
         */
        LICENSE("license", "https://license-service.example:443");

        private final String service;
        private final String url;

        JFrogService(String service) {
            this.service = service;
            this.url = null;
        }

        JFrogService(String service, String url) {
            this.service = service;
            this.url = url;
        }

        public String getService() {
            return service;
        }

        public String getUrl() {
            return url;
        }

        public boolean hasUrl() {
            return url != null;
        }

        public static boolean contains(String test) {
            return Arrays.stream(JFrogService.values()).anyMatch(service -> service.getService().equals(test));
        }
    }
}
