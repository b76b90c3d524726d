/*
 * Read-only HTTP response giving the status code, a success flag and the body as text or bytes.
 */
package org.jalrenor.client.http;

import javax.annotation.Nullable;

/**
 * HTTP response object
 */
public interface RestResponse {

    int getStatusCode();

    boolean isSuccessful();

    @Nullable
    String getBodyAsString();

    @Nullable
    byte[] getBody();
}
