package org.jalrenor.client.vault;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.client.http.HttpBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vault client for getting access to specific vault instance by vault secret uri.
 *
 * {@see VaultConfigurationProvider} for more details.
 */
public class VaultClient implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(VaultClient.class);
    private final VaultConfigurationProvider configurationProvider;
    /**
     * Keyed by configuration, not vault key, so equal configurations share one connection even
     * when reached through different keys.
     */
    private final ConcurrentHashMap<VaultConfiguration, VaultConnection> connectionPerConfigCache = new ConcurrentHashMap<>();
    /**
     * May be null. The configurations shown then fall back to a default HttpBuilder.
     */
    private HttpBuilder httpBuilder;

    public VaultClient(VaultConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    public Optional<String> get(URI uri) {
        return getConnection(uri).get(uri);
    }

    public VaultTestConnectionResult testConnection(VaultConfiguration configuration) {
        // Builds a separate connection outside the cache, so testing never replaces a cached one.
        // It is closed after the test.
        VaultConnection connection = configuration.createConnection(httpBuilder);
        try {
            return connection.testConnection();
        } finally {
            close(connection);
        }
    }

    public HttpBuilder getHttpBuilder() {
        return httpBuilder;
    }

    public void setHttpBuilder(HttpBuilder httpBuilder) {
        this.httpBuilder = httpBuilder;
        // Cached connections were built with the old settings; closing and clearing them makes the
        // next get build new ones.
        log.debug("Clearing all the connections after http settings change");
        close();
    }

    /**
     * Get a connection from cache or create a new one from configuration.
     * This way if no new http settings where set consecutive uses of the client
     * can use the same connection.
     *
     * @return a VaultConnection from the config provider
     */
    private VaultConnection getConnection(URI uri) {
        String vaultKey = uri.getAuthority();
        VaultConfiguration configuration = configurationProvider.get(vaultKey);
        // Unknown keys, including a URI without authority, fail here instead of caching anything.
        if (configuration == null) {
            throw new VaultException.BadSecretUriException(String.format("No vault configuration found for vault '%s'", vaultKey));
        }
        // computeIfAbsent creates at most one connection per configuration, even with concurrent
        // callers.
        return connectionPerConfigCache.computeIfAbsent(configuration, vaultConfiguration -> {
            log.debug("Creating a new connection for '{}'", vaultKey);
            return vaultConfiguration.createConnection(httpBuilder);
        });
    }

    @Override
    public void close() {
        log.trace("Closing all vault connections");
        for (VaultConnection connection : connectionPerConfigCache.values()) {
            close(connection);
        }
        connectionPerConfigCache.clear();
    }

    /**
     * A failing close is only logged, so the remaining connections still get closed.
     */
    private static void close(VaultConnection connection) {
        try {
            connection.close();
        } catch (Exception e) {
            log.warn("Error when closing vault connection", e);
        }
    }
}
