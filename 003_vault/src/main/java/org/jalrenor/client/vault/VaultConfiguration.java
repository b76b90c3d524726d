/*
 * Builds a vault connection from stored settings; the HTTP builder may be null.
 */
package org.jalrenor.client.vault;

import javax.annotation.Nullable;

import org.jalrenor.client.http.HttpBuilder;

public interface VaultConfiguration {
    VaultConnection createConnection(@Nullable HttpBuilder httpBuilder);
}
