/*
 * Loads a KeyStore from a stream, as the JVM's default key store type, and keeps it with its
 * password through SimpleKeyStoreProvider. FileKeyStoreProvider uses the same load.
 */
package org.jalrenor.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Provides a KeyStore read from a stream, JKS or PKCS12, with its password.
 */
public class InputStreamKeyStoreProvider extends SimpleKeyStoreProvider {

    public InputStreamKeyStoreProvider(InputStream stream, String password) throws KeyStoreProviderException {
        super(load(stream, password), password);
    }

    static KeyStore load(InputStream stream, String password) throws KeyStoreProviderException {
        if (stream == null) {
            // A null stream is refused with a checked exception rather than passed to
            // KeyStore.load.
            throw new KeyStoreProviderException("No key store stream given");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password loads the store without checking its integrity.
            keyStore.load(stream, password == null ? null : password.toCharArray());
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            // I/O and security failures alike become one KeyStoreProviderException whose message
            // carries the cause's.
            throw new KeyStoreProviderException("Cannot read the key store: " + e.getMessage(), e);
        }
    }
}
