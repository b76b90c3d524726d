/*
 * Checked IOException subtype that carries only a message and adds no behaviour.
 */
package org.jalrenor.client.http.exception;

import java.io.IOException;

public class DenylistHostException extends IOException {

    public DenylistHostException(String message) {
        super(message);
    }
}
