/*
 * Describes a vault that authenticates with a client certificate, looked up from a key store
 * provider under an alias. createConnection puts that certificate on the HTTP builder, builds the
 * client, and then restores the builder's earlier certificate settings, so a shared builder is
 * left as it was. The resulting request factory serves both the certificate login and the
 * VaultTemplate, which a SimpleSessionManager joins. It is then handed to the connection along
 * with the mounts map.
 */
package org.jalrenor.client.vault.hashicorp;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.client.util.KeyStoreProvider;
import org.jalrenor.client.vault.VaultConfiguration;
import org.jalrenor.client.vault.VaultConnection;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.vault.authentication.ClientCertificateAuthentication;
import org.springframework.vault.authentication.SimpleSessionManager;
import org.springframework.vault.client.RestTemplateBuilder;
import org.springframework.vault.client.SimpleVaultEndpointProvider;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;

@Value
@Builder
public class HashicorpVaultConfigurationCertificate implements VaultConfiguration {

    URI uri;
    KeyStoreProvider clientCertStoreProvider;
    String clientCertAlias;
    Map<String, HashicorpSecretEngineEnum> mounts;

    @Override
    public VaultConnection createConnection(@Nullable HttpBuilder httpBuilder) {
        if (httpBuilder == null) {
            httpBuilder = new HttpBuilder();
        }
        // The client certificate must be set before build(), since the request factory is created
        // from the built client. The builder may be shared, so it gets its own certificate back.
        String sharedCertAlias = httpBuilder.getClientCertAlias();
        // Both earlier values are saved before the overwrite below, so the finally block can put
        // them back.
        KeyStoreProvider sharedCertStoreProvider = httpBuilder.getClientCertKeyStoreProvider();
        httpBuilder
                .clientCertAlias(clientCertAlias)
                .clientCertKeyStoreProvider(clientCertStoreProvider);
        HttpComponentsClientHttpRequestFactory httpRequestFactory;
        try {
            httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpBuilder.build());
        } finally {
            // This runs whether or not build throws, so a failed build still leaves the shared
            // builder with its earlier certificate settings.
            httpBuilder.clientCertAlias(sharedCertAlias).clientCertKeyStoreProvider(sharedCertStoreProvider);
        }
        VaultEndpoint vaultEndpoint = VaultEndpoint.from(uri);
        // The login reuses the request factory that was built while this configuration's
        // certificate was set.
        ClientCertificateAuthentication clientCertificateAuthentication =
                new ClientCertificateAuthentication(RestTemplateBuilder.builder()
                        .requestFactory(httpRequestFactory)
                        .endpointProvider(SimpleVaultEndpointProvider.of(vaultEndpoint))
                        .build());
        return new HashicorpVaultConnection(new VaultTemplate(vaultEndpoint, httpRequestFactory, new SimpleSessionManager(clientCertificateAuthentication)), mounts, httpRequestFactory);
    }
}
