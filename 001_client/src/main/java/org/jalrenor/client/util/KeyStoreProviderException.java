/*
 * Checked exception with a message and optional cause, declared by every KeyStoreProviderFactory
 * method.
 */
package org.jalrenor.client.util;

public class KeyStoreProviderException extends Exception {

    public KeyStoreProviderException(String message) {
        super(message);
    }

    public KeyStoreProviderException(String message, Throwable cause) {
        super(message, cause);
    }

}
