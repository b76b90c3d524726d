/*
 * Opens the file at the path and loads a KeyStore from it through
 * InputStreamKeyStoreProvider.load, then hands the store and password to SimpleKeyStoreProvider.
 * The file is open only while loading.
 */
package org.jalrenor.client.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Provides a KeyStore read from a file, JKS or PKCS12, with its password.
 */
public class FileKeyStoreProvider extends SimpleKeyStoreProvider {

    public FileKeyStoreProvider(String path, String password) throws KeyStoreProviderException {
        super(load(path, password), password);
    }

    private static KeyStore load(String path, String password) throws KeyStoreProviderException {
        try (InputStream stream = new FileInputStream(path)) {
            return InputStreamKeyStoreProvider.load(stream, password);
        } catch (IOException e) {
            // Only opening or closing the file can fail here, because load already wraps its own
            // read errors.
            throw new KeyStoreProviderException("Cannot open the key store file " + path, e);
        }
    }
}
