/*
 * A closeable connection that reads secrets by URI and can report a connection test.
 */
package org.jalrenor.client.vault;

import java.net.URI;
import java.util.Optional;

public interface VaultConnection extends AutoCloseable {
    Optional<String> get(URI uri);

    VaultTestConnectionResult testConnection();
}
