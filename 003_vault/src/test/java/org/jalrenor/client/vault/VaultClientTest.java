package org.jalrenor.client.vault;

import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.client.util.KeyStoreProviderFactory;
import org.jalrenor.client.vault.VaultTestConnectionResult.VaultTestConnectionResultEnum;
import org.jalrenor.client.vault.hashicorp.HashicorpSecretEngineEnum;
import org.jalrenor.client.vault.hashicorp.HashicorpVaultConfigurationAgent;
import org.jalrenor.client.vault.hashicorp.HashicorpVaultConfigurationAppRole;
import org.jalrenor.client.vault.hashicorp.HashicorpVaultConfigurationCertificate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Against the Vault server and agent of stubs/up: mounts kv1 (KV version 1) and kv2 (KV version 2),
 * each with the secrets app and team/service.
 */
class VaultClientTest {
    /**
     * Each configuration gets this mount table: kv1 read as KV version 1, kv2 as version 2.
     */
    private static final Map<String, HashicorpSecretEngineEnum> MOUNTS = Map.of("kv1", HashicorpSecretEngineEnum.KV1, "kv2", HashicorpSecretEngineEnum.KV2);
    private static final Properties servers = new Properties();
    /**
     * One list per test instance, and JUnit makes an instance per test, so the counts start at
     * zero in each test.
     */
    private final List<CloseableHttpClient> built = new ArrayList<>();

    /**
     * Keeps each client that it builds.
     */
    private class CountingBuilder extends HttpBuilder {
        @Override
        public CloseableHttpClient build() {
            CloseableHttpClient httpClient = super.build();
            built.add(httpClient);
            return httpClient;
        }
    }

    @BeforeAll
    static void readServers() throws Exception {
        try (Reader reader = new FileReader(System.getProperty("stubs.dir") + "/servers.properties")) {
            servers.load(reader);
        }
    }

    /**
     * The role id comes from vault.<role>.role_id while the secret id is passed in, so a wrong
     * secret id can be tried with a real role.
     */
    private static HashicorpVaultConfigurationAppRole appRole(String url, String role, String secretId) {
        return HashicorpVaultConfigurationAppRole.builder().uri(URI.create(url)).mounts(MOUNTS)
                .roleId(servers.getProperty("vault." + role + ".role_id")).secretId(secretId).build();
    }

    private static HashicorpVaultConfigurationAppRole appRole(String role) {
        return appRole(servers.getProperty("vault.url"), role, servers.getProperty("vault." + role + ".secret_id"));
    }

    private static Optional<String> get(VaultClient client, String uri) {
        return client.get(URI.create(uri));
    }

    private static void assertClosed(CloseableHttpClient httpClient) {
        // A closed Apache client refuses execute with IllegalStateException, which this helper
        // takes as proof the client was closed.
        assertThrows(IllegalStateException.class, () -> httpClient.execute(new HttpGet(servers.getProperty("vault.url"))));
    }

    @Test
    void readsBothKvVersionsByAppRoleCertificateAndAgent() throws Exception {
        VaultClient client = new VaultClient(new InMemoryVaultConfigurationProvider()
                .with("approle", appRole("reader"))
                .with("cert", HashicorpVaultConfigurationCertificate.builder().uri(URI.create(servers.getProperty("vault.url"))).mounts(MOUNTS)
                        .clientCertStoreProvider(KeyStoreProviderFactory.getProvider(servers.getProperty("vault.client.keystore"), servers.getProperty("vault.client.keystore.password")))
                        .clientCertAlias(servers.getProperty("vault.client.alias")).build())
                .with("agent", HashicorpVaultConfigurationAgent.builder().uri(URI.create(servers.getProperty("vault.agent.url"))).mounts(MOUNTS).build()));
        try (client) {
            // 3 login kinds times 2 mounts gives 6 rounds, each expecting the same answers.
            for (String key : List.of("approle", "cert", "agent")) {
                for (String mount : List.of("kv1", "kv2")) {
                    assertEquals(Optional.of(mount + "-db-password"), get(client, "vault://" + key + "/" + mount + "/app#db_password"));
                    assertEquals(Optional.of(mount + "-service-token"), get(client, "vault://" + key + "/" + mount + "/team/service#token"));
                    // A missing field and a missing secret both give an empty Optional; only a URI
                    // with no #field fragment throws.
                    assertEquals(Optional.empty(), get(client, "vault://" + key + "/" + mount + "/app#missing"));
                    assertEquals(Optional.empty(), get(client, "vault://" + key + "/" + mount + "/absent#token"));
                    assertThrows(VaultException.BadSecretUriException.class, () -> get(client, "vault://" + key + "/" + mount + "/app"));
                }
            }
            // A shared builder lends the certificate to that vault's connection alone
            HttpBuilder shared = new HttpBuilder();
            client.setHttpBuilder(shared);
            assertEquals(Optional.of("kv1-db-password"), get(client, "vault://cert/kv1/app#db_password"));
            try (CloseableHttpClient httpClient = shared.build();
                 CloseableHttpResponse response = httpClient.execute(new HttpPost(servers.getProperty("vault.url") + "/v1/auth/cert/login"))) {
                // The test expects 400 from a client built later from the same builder, showing
                // the certificate was not left on it.
                assertEquals(400, response.getStatusLine().getStatusCode());
            }
        }
    }

    @Test
    void refusesUnknownVaultsAndMountsAndForbiddenReads() {
        // The nothing role logs in but may read no secret, so its reads are forbidden rather than
        // bad URIs.
        VaultClient client = new VaultClient(new InMemoryVaultConfigurationProvider().with("approle", appRole("reader")).with("nothing", appRole("nothing")));
        assertThrows(VaultException.BadSecretUriException.class, () -> get(client, "vault://other/kv1/app#db_password"));
        assertThrows(VaultException.BadSecretUriException.class, () -> get(client, "vault://approle/kv3/app#db_password"));
        // A path ending at the mount names no secret.
        assertThrows(VaultException.BadSecretUriException.class, () -> get(client, "vault://approle/kv1#db_password"));
        // kv1x starts with kv1 yet is refused, so mounts match as whole path segments.
        assertThrows(VaultException.BadSecretUriException.class, () -> get(client, "vault://approle/kv1x/app#db_password"));
        assertThrows(VaultException.ForbiddenException.class, () -> get(client, "vault://nothing/kv1/app#db_password"));
        assertThrows(VaultException.ForbiddenException.class, () -> get(client, "vault://nothing/kv2/app#db_password"));
    }

    @Test
    void testsConnections() {
        // A provider that knows no key is enough because testConnection is given each
        // configuration directly.
        VaultClient client = new VaultClient(key -> null);
        client.setHttpBuilder(new CountingBuilder());
        String url = servers.getProperty("vault.url");
        assertEquals(VaultTestConnectionResultEnum.SUCCESS, client.testConnection(appRole("reader")).getResult());
        // A wrong secret id fails the login, AUTHENTICATION_ERROR, whereas the nothing role logs
        // in and is then refused, AUTHORIZATION_ERROR.
        assertEquals(VaultTestConnectionResultEnum.AUTHENTICATION_ERROR, client.testConnection(appRole(url, "reader", "wrong")).getResult());
        assertEquals(VaultTestConnectionResultEnum.AUTHORIZATION_ERROR, client.testConnection(appRole("nothing")).getResult());
        assertEquals(VaultTestConnectionResultEnum.CONNECTION_ERROR, client.testConnection(appRole("https://127.0.0.1:1", "reader", "any")).getResult());
        // Each test closes the connection that it made
        built.forEach(VaultClientTest::assertClosed);
    }

    @Test
    void newHttpSettingsAndCloseDropTheCachedConnections() throws Exception {
        VaultClient client = new VaultClient(new InMemoryVaultConfigurationProvider().with("a", appRole("reader")).with("same", appRole("reader"))
                .with("b", HashicorpVaultConfigurationAgent.builder().uri(URI.create(servers.getProperty("vault.agent.url"))).mounts(MOUNTS).build()));
        client.setHttpBuilder(new CountingBuilder());
        get(client, "vault://a/kv1/app#db_password");
        get(client, "vault://b/kv2/app#db_password");
        // a and b have different configurations, so each gets its own client: 2 built.
        assertEquals(2, built.size());
        // Equal configurations share one connection
        get(client, "vault://same/kv1/app#api_key");
        // same holds a configuration equal to a's, both appRole("reader"), so it reuses a's client
        // and the count stays at 2.
        assertEquals(2, built.size());
        // A new builder closes and drops both cached clients; the next read builds the third
        // client from it.
        client.setHttpBuilder(new CountingBuilder());
        assertClosed(built.get(0));
        assertClosed(built.get(1));
        get(client, "vault://a/kv1/app#api_key");
        assertEquals(3, built.size());
        // close shuts the cached third client, yet the VaultClient stays usable: the next read
        // builds a fourth.
        client.close();
        assertClosed(built.get(2));
        assertEquals(Optional.of("kv1-api-key"), get(client, "vault://a/kv1/app#api_key"));
        assertEquals(4, built.size());
    }
}
