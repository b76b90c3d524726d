package org.jalrenor.client.vault;

/**
 * A secret could not be read from a vault.
 */
public class VaultException extends RuntimeException {

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The secret URI names no configured vault, no mount, or no field.
     */
    public static class BadSecretUriException extends VaultException {
        public BadSecretUriException(String message) {
            super(message, null);
        }
    }

    /**
     * The vault refused the read.
     */
    public static class ForbiddenException extends VaultException {
        public ForbiddenException(Throwable cause) {
            super("Access to the secret is forbidden", cause);
        }
    }

    /**
     * The vault refused the login.
     */
    public static class BadCredentialsException extends VaultException {
        public BadCredentialsException(Throwable cause) {
            super("Bad credentials", cause);
        }
    }
}
