package org.jalrenor.client.vault;

/**
 * Vault configuration provider provides vault configuration from vault key component in secret uri.
 * Consumers can decide if they want to fetch the configuration from external source like database, config or other.
 */
@FunctionalInterface
public interface VaultConfigurationProvider {
    /**
     * Returning null makes VaultClient reject the secret URI.
     */
    VaultConfiguration get(String vaultKey);
}
