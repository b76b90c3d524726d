/*
 * Reads the server URL, key store path, password and alias from servers.properties under the
 * stubs.dir system property. It then posts the same cert login twice: once from a client built
 * with that key store and alias, and once from a plain client.
 */
package org.jalrenor.client.http;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.util.KeyStoreProviderFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against the Vault server of stubs/up, whose cert login trusts the client certificate it made.
 */
class ClientCertificateTest {

    @Test
    void tlsPresentsTheClientKey() throws Exception {
        Properties servers = new Properties();
        try (Reader reader = new FileReader(System.getProperty("stubs.dir") + "/servers.properties")) {
            servers.load(reader);
        }
        // Both clients post to this one path, so only the presented TLS client key differs between
        // them.
        String login = servers.getProperty("vault.url") + "/v1/auth/cert/login";
        try (CloseableHttpClient client = new HttpBuilder()
                .clientCertKeyStoreProvider(KeyStoreProviderFactory.getProvider(servers.getProperty("vault.client.keystore"), servers.getProperty("vault.client.keystore.password")))
                .clientCertAlias(servers.getProperty("vault.client.alias"))
                .build();
             CloseableHttpResponse response = client.execute(new HttpPost(login))) {
            // A 200 with a client_token in the body shows the login accepted the certificate
            // chosen by the alias.
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertTrue(EntityUtils.toString(response.getEntity()).contains("client_token"));
        }
        // With no key store provider, buildSslContext falls back to SSLContexts.createDefault, so
        // no client key is offered.
        try (CloseableHttpClient client = new HttpBuilder().build();
             CloseableHttpResponse response = client.execute(new HttpPost(login))) {
            // Without a client certificate the cert login answers 400.
            assertEquals(400, response.getStatusLine().getStatusCode());
        }
    }
}
