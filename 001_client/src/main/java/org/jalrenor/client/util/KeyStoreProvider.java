package org.jalrenor.client.util;

import javax.annotation.Nonnull;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Supplies a KeyStore together with the password needed to use it.
 */
public interface KeyStoreProvider {
	
	/**
	 * Provides a {@code KeyStore}
	 * @return KeyStore
	 */
	@Nonnull
	KeyStore provide() throws KeyStoreException;

	/**
	 * Returns the password for the provided {@code KeyStore}
	 * @return the password
	 */
    char[] getPassword();

}
