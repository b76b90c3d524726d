/*
 * Checks that KeyStoreProviderFactory gives a working provider for a file path, an input stream or
 * a loaded KeyStore, each returning the store and its password. One PKCS12 store with a single AES
 * key entry is saved to bytes and to a file, so all three sources hold the same content. A wrong
 * password, a missing file and bytes that are no key store must raise KeyStoreProviderException
 * when the provider is created.
 */
package org.jalrenor.client.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeyStoreProviderFactoryTest {

    @Test
    void providesKeyStoresFromEachSourceAndRefusesUnreadableOnes(@TempDir Path dir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; setEntry would fail on a store never
        // loaded.
        keyStore.load(null, null);
        keyStore.setEntry("key", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), new KeyStore.PasswordProtection("s3cret".toCharArray()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        keyStore.store(bytes, "s3cret".toCharArray());
        Path file = Files.write(dir.resolve("store.p12"), bytes.toByteArray());

        for (KeyStoreProvider provider : new KeyStoreProvider[]{
                KeyStoreProviderFactory.getProvider(file.toString(), "s3cret"),
                KeyStoreProviderFactory.getProvider(new ByteArrayInputStream(bytes.toByteArray()), "s3cret"),
                KeyStoreProviderFactory.getProvider(keyStore, "s3cret")}) {
            assertTrue(provider.provide().containsAlias("key"));
            assertArrayEquals("s3cret".toCharArray(), provider.getPassword());
        }
        assertThrows(KeyStoreProviderException.class, () -> KeyStoreProviderFactory.getProvider(file.toString(), "wrong"));
        assertThrows(KeyStoreProviderException.class, () -> KeyStoreProviderFactory.getProvider(dir.resolve("missing.p12").toString(), "s3cret"));
        assertThrows(KeyStoreProviderException.class, () -> KeyStoreProviderFactory.getProvider(new ByteArrayInputStream(new byte[]{1, 2}), "s3cret"));
    }
}
