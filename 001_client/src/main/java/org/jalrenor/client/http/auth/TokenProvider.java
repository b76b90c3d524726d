package org.jalrenor.client.http.auth;

import javax.annotation.Nullable;

import java.util.Map;

/**
 * This interface will provide an auth token.
 */
public interface TokenProvider {

    /**
     * Returns a valid auth token.
     *
     * @param headers   Headers related to this particular request
     * @param user      Jfrog username
     * @param password  Jfrog password
     * @param ip        remote ip
     */
    String getToken(Map<String, String> headers, String user, String password, @Nullable String ip);
}
