/*
 * Holds an already loaded KeyStore and its password, and refuses a null store when constructed.
 */
package org.jalrenor.client.util;

import java.security.KeyStore;

/**
 * Provides a KeyStore that is already loaded, with its password.
 */
public class SimpleKeyStoreProvider implements KeyStoreProvider {
    private final KeyStore keyStore;
    private final String password;

    public SimpleKeyStoreProvider(KeyStore keyStore, String password) throws KeyStoreProviderException {
        if (keyStore == null) {
            throw new KeyStoreProviderException("No key store given");
        }
        this.keyStore = keyStore;
        this.password = password;
    }

    @Override
    public KeyStore provide() {
        return keyStore;
    }

    @Override
    public char[] getPassword() {
        // Each call returns a new char array, so a caller may wipe it without changing the stored
        // password. A null password stays null.
        return password == null ? null : password.toCharArray();
    }
}
