/*
 * Describes a vault reached at a URI, with no authentication set up here. createConnection builds
 * an HTTP client from the given builder, or from a new default HttpBuilder when null. It wraps
 * that client in one request factory and passes the factory to both the VaultTemplate and the
 * HashicorpVaultConnection, together with the mounts map.
 */
package org.jalrenor.client.vault.hashicorp;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.client.vault.VaultConfiguration;
import org.jalrenor.client.vault.VaultConnection;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;

@Value
@Builder
public class HashicorpVaultConfigurationAgent implements VaultConfiguration {

    URI uri;
    Map<String, HashicorpSecretEngineEnum> mounts;

    @Override
    public VaultConnection createConnection(@Nullable HttpBuilder httpBuilder) {
        if (httpBuilder == null) {
            httpBuilder = new HttpBuilder();
        }
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpBuilder.build());
        return new HashicorpVaultConnection(new VaultTemplate(VaultEndpoint.from(uri), httpRequestFactory), mounts, httpRequestFactory);
    }
}
