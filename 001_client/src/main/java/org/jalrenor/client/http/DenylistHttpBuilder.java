package org.jalrenor.client.http;

import com.google.common.cache.Cache;
import com.jalrenor.sysconf.SysConfig;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.util.DenylistLoader;
import org.jalrenor.client.util.DenylistValidator;

/**
 * Describes a builder of HTTP client {@link CloseableHttpClient} that supports the denylist.
 *
 * @param <T> the type of the concrete implementation of {@link DenylistHttpBuilder}
 */
public class DenylistHttpBuilder<T extends HttpBuilderBase> extends HttpBuilderBase<T> {
    private final Cache<String, Boolean> denyCache;
    protected final SysConfig sysConfig;

    /**
     * This public constructor initiates {@link DenylistHttpBuilder} with input of {@link SysConfig} and {@link Cache}.
     *
     * @param sysConfig the input {@link SysConfig} object
     * @param denyCache the input {@link Cache} object
     */
    public DenylistHttpBuilder(SysConfig sysConfig, Cache<String, Boolean> denyCache) {
        this.sysConfig = sysConfig;
        this.denyCache = denyCache;
    }

    /**
     * Builds and returns the {@link CloseableHttpClient} HTTP client with the relevant configurations.
     *
     * @param withParams whether to build a client that supports HttpParams
     * @return HTTP client with the relevant configurations.
     */
    @Override
    public CloseableHttpClient build(boolean withParams) {
        // The denylist is off unless enabled in system config; when off, no interceptor is added.
        if (sysConfig.getBoolean("shared.security.denylist.enabled", false)) {
            DenylistLoader loader = new DenylistLoader(sysConfig);
            // Each build call loads the denylist again and creates a new validator; only the deny
            // cache is shared between clients built from this builder.
            DenylistValidator validator = new DenylistValidator(loader.getDenylist(), denyCache);
            // Loopback and private-range blocking both default to off and take effect only when
            // the denylist is enabled.
            validator.setNeedBlockLoopback(sysConfig.getBoolean("shared.security.denylist.block.loopback", false));
            validator.setNeedBlockPrivateRange(sysConfig.getBoolean("shared.security.denylist.block.private.range", false));
            addRequestInterceptor(new DenylistInterceptor(validator));
        }
        return super.build(withParams);
    }
}
