package org.jalrenor.client.p2p.tracker;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.http.HttpRequestInterceptor;
import org.jalrenor.client.http.model.ProxyConfig;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class P2PTrackerClientConfig {

    /**
     * Replicator base URL.
     */
    @NonNull
    private String replicatorUrl;

    /**
     * Service token, sent as a bearer token.
     */
    @NonNull
    private String serviceToken;

    /**
     * Proxy information.
     */
    @Nullable
    private ProxyConfig proxyConfig;

    /**
     * Optional request interceptor.
     */
    @Nullable
    private HttpRequestInterceptor interceptor;

    /**
     * Socket timeout in millis.
     */
    @Builder.Default
    private int socketTimeout = 30000;

    /**
     * Connection timeout in millis.
     */
    @Builder.Default
    private int connectionTimeout = 30000;
}
