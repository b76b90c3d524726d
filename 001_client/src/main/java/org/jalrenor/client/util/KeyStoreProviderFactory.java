/*
 * Picks a KeyStoreProvider implementation by the kind of source given: a file path, an InputStream
 * or a KeyStore, each with its password.
 */
package org.jalrenor.client.util;

import java.io.InputStream;
import java.security.KeyStore;

public class KeyStoreProviderFactory {

    /**
     * Overloads resolve by static argument type, so an untyped null first argument is ambiguous
     * and won't compile.
     */
    public static KeyStoreProvider getProvider(final String path, final String password) throws KeyStoreProviderException {
        return new FileKeyStoreProvider(path, password);
    }

    public static KeyStoreProvider getProvider(final InputStream stream, final String password) throws KeyStoreProviderException {
        return new InputStreamKeyStoreProvider(stream, password);
    }

    public static KeyStoreProvider getProvider(final KeyStore keyStore, final String password) throws KeyStoreProviderException {
        return new SimpleKeyStoreProvider(keyStore, password);
    }

}
