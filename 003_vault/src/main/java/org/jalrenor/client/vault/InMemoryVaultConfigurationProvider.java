/*
 * Keeps vault configurations in a plain map keyed by vault key, filled through chained with calls.
 * A repeated key replaces the earlier entry, and an unknown key gives null.
 */
package org.jalrenor.client.vault;

import java.util.HashMap;

public class InMemoryVaultConfigurationProvider implements VaultConfigurationProvider {
    private final HashMap<String, VaultConfiguration> configurationHashMap = new HashMap<>();

    public InMemoryVaultConfigurationProvider with(String vaultKey, VaultConfiguration configuration) {
        configurationHashMap.put(vaultKey, configuration);
        return this;
    }

    @Override
    public VaultConfiguration get(String vaultKey) {
        return configurationHashMap.get(vaultKey);
    }
}
