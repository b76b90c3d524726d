package org.jalrenor.client.http;

/**
 * Authentication schemes that a builder can be set to; SPNEGO makes the client a Kerberos one.
 */
public enum JFrogAuthScheme {
    SPNEGO
}
