/*
 * Describes a vault that authenticates with a role id and a secret id. createConnection builds one
 * HTTP client from the given builder, or from a default one when null. Its request factory serves
 * both the AppRoleAuthentication login calls and the VaultTemplate that reads secrets. A
 * SimpleSessionManager sits between them, so the template works under the session that login sets
 * up. The connection also receives the mounts map and the factory.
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
import org.springframework.vault.authentication.AppRoleAuthentication;
import org.springframework.vault.authentication.AppRoleAuthenticationOptions;
import org.springframework.vault.authentication.SimpleSessionManager;
import org.springframework.vault.client.RestTemplateBuilder;
import org.springframework.vault.client.SimpleVaultEndpointProvider;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;

@Value
@Builder
public class HashicorpVaultConfigurationAppRole implements VaultConfiguration {

    /**
     * Vault URI
     */
    URI uri;
    /**
     * Role id
     */
    String roleId;
    /**
     * Secret id
     */
    String secretId;
    /**
     * Prefixes a list of secret paths and their type.
     * e.g.
     * <pre>
     *     "secret" -> KV2
     * </pre>
     */
    Map<String, HashicorpSecretEngineEnum> mounts;

    @Override
    public VaultConnection createConnection(@Nullable HttpBuilder httpBuilder) {
        // The same endpoint object feeds both the login rest template and the VaultTemplate, so
        // both reach the one configured URI.
        VaultEndpoint vaultEndpoint = VaultEndpoint.from(uri);
        if (httpBuilder == null) {
            httpBuilder = new HttpBuilder();
        }
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpBuilder.build());
        // Both ids are passed as fixed values taken from this configuration.
        AppRoleAuthentication clientAuthentication = new AppRoleAuthentication(
                AppRoleAuthenticationOptions.builder()
                        .secretId(AppRoleAuthenticationOptions.SecretId.provided(secretId))
                        .roleId(AppRoleAuthenticationOptions.RoleId.provided(roleId))
                        .build(),
                RestTemplateBuilder.builder()
                        .endpointProvider(SimpleVaultEndpointProvider.of(vaultEndpoint))
                        .requestFactory(httpRequestFactory).build()
        );
        return new HashicorpVaultConnection(new VaultTemplate(vaultEndpoint, httpRequestFactory, new SimpleSessionManager(clientAuthentication)), mounts, httpRequestFactory);
    }
}
