/*
 * Translates exceptions from Vault reads and connection tests into the project's own types. map
 * yields a VaultException to throw, and mapToTestConnectionResult yields a result that describes
 * the failure. Both look only at the exception itself and its direct cause, and they test each
 * case in a fixed order where the first match wins.
 */
package org.jalrenor.client.vault.hashicorp;

import org.jalrenor.client.vault.VaultException;
import org.jalrenor.client.vault.VaultTestConnectionResult;
import org.springframework.http.HttpStatus;
import org.springframework.vault.authentication.VaultLoginException;
import org.springframework.web.client.HttpClientErrorException;

public class HashicorpVaultExceptionMapper {

    /**
     * The class has only static methods and is never instantiated.
     */
    private HashicorpVaultExceptionMapper() {

    }

    public static VaultException map(Exception e) {
        // The project's own exceptions, such as a missing fragment, keep their type
        if (e instanceof VaultException) {
            return (VaultException) e;
        }
        // The 403 check comes before the login check, so a forbidden login also maps to
        // ForbiddenException.
        if (e.getCause() instanceof HttpClientErrorException.Forbidden) {
            return new VaultException.ForbiddenException(e);
        }
        if (e instanceof VaultLoginException && e.getCause() instanceof HttpClientErrorException.BadRequest) {
            return new VaultException.BadCredentialsException(e);
        }
        // Everything else, including a login failure not caused by a 400, becomes a generic
        // VaultException that keeps the original as its cause.
        return new VaultException("Error occurred when reading secret", e);
    }

    public static VaultTestConnectionResult mapToTestConnectionResult(Exception e) {
        // A 403 comes from a server that was reached, hence the message that the connection
        // details may be fine.
        if (e.getCause() instanceof HttpClientErrorException.Forbidden) {
            return VaultTestConnectionResult.builder()
                    .message("Authorization error occurred when requesting /sys/capabilities-self. Your connection details might be okay.")
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.AUTHORIZATION_ERROR)
                    .exception(e)
                    .build();
        }
        if (e instanceof VaultLoginException) {
            if (e.getCause() instanceof HttpClientErrorException.BadRequest) {
                return VaultTestConnectionResult.builder()
                        .message("Bad credentials.")
                        .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.AUTHENTICATION_ERROR)
                        .exception(e)
                        .build();
            }
            // Connection failures are recognised by the exception name appearing in the login
            // exception's message text.
            if (e.getMessage().contains("ResourceAccessException")) {
                return VaultTestConnectionResult.builder()
                        .message("Connection error.")
                        .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.CONNECTION_ERROR)
                        .exception(e)
                        .build();
            }
            // Other login failures are still reported as connection errors, with a different
            // message.
            return VaultTestConnectionResult.builder()
                    .message("HTTP error.")
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.CONNECTION_ERROR)
                    .exception(e)
                    .build();
        }
        // This is Spring Vault's own VaultException, written in full to tell it apart from the
        // imported project type.
        if (e instanceof org.springframework.vault.VaultException) {
            if(e.getCause() instanceof HttpClientErrorException.BadRequest) {
                HttpClientErrorException.BadRequest br = (HttpClientErrorException.BadRequest) e.getCause();
                if(br.getStatusCode() == HttpStatus.BAD_REQUEST) {
                    return VaultTestConnectionResult.builder()
                            .message("The request is insufficient or malformed.")
                            .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.BAD_REQUEST)
                            .exception(e)
                            .build();
                }
            }
        }
        // Every case above that did not return ends here, such as a Spring VaultException without
        // a 400 cause.
        return VaultTestConnectionResult.builder()
                .message("Unexpected error")
                .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.UNEXPECTED_ERROR)
                .exception(e)
                .build();
    }
}
