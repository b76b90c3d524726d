/*
 * Immutable outcome of a vault connection test: a message, one of six result kinds and an
 * exception, built through the Lombok builder.
 */
package org.jalrenor.client.vault;

import lombok.Builder;
import lombok.Value;

/**
 * The outcome of a vault connection test.
 */
@Value
@Builder
public class VaultTestConnectionResult {
    String message;
    VaultTestConnectionResultEnum result;
    Exception exception;

    public enum VaultTestConnectionResultEnum {
        SUCCESS, AUTHORIZATION_ERROR, AUTHENTICATION_ERROR, CONNECTION_ERROR, BAD_REQUEST, UNEXPECTED_ERROR
    }
}
