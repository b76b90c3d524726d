/*
 * Resolves a secret URI to one string value from HashiCorp Vault through a Spring VaultTemplate.
 * The URI path selects a configured mount, the mount's engine type selects a reader from ENGINES,
 * and the URI fragment names the key inside the secret. Reader failures become project
 * VaultException types through HashicorpVaultExceptionMapper, while testConnection returns
 * failures as a result object instead of throwing. close releases the template and the request
 * factory together.
 */
package org.jalrenor.client.vault.hashicorp;

import com.google.common.base.Strings;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.client.vault.VaultConnection;
import org.jalrenor.client.vault.VaultException;
import org.jalrenor.client.vault.VaultTestConnectionResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponseSupport;

public class HashicorpVaultConnection implements VaultConnection {
    private final static Logger log = LoggerFactory.getLogger(HashicorpVaultConnection.class);
    private final VaultTemplate vaultTemplate;
    /**
     * Maps a mount path to its engine type; when two mounts overlap, such as "a" and "a/b", the
     * map's iteration order decides which one is used.
     */
    private final Map<String, HashicorpSecretEngineEnum> mounts;
    /**
     * The request factory under the template, whose HTTP client is closed with this connection.
     */
    private final DisposableBean requestFactory;
    /**
     * Stateless readers shared by every connection, looked up by each mount's engine type.
     */
    private final static Map<HashicorpSecretEngineEnum, HashicorpSecretEngineCall> ENGINES = Map.of(
            HashicorpSecretEngineEnum.KV1, new KV1SecretEngine(),
            HashicorpSecretEngineEnum.KV2, new KV2SecretEngine()
    );

    public HashicorpVaultConnection(VaultTemplate template, Map<String, HashicorpSecretEngineEnum> mounts, DisposableBean requestFactory) {
        this.vaultTemplate = template;
        this.mounts = mounts;
        this.requestFactory = requestFactory;
    }

    @Override
    public Optional<String> get(URI secretUri) {
        // Only the path is used for matching; the engines later read the fragment, and the scheme,
        // host and query play no part.
        String path = secretUri.getPath();
        // The slashes around mountPath require whole segments, so mount "sec" does not match
        // "/secret/app". The loop returns on the first match.
        for (Map.Entry<String, HashicorpSecretEngineEnum> mount : mounts.entrySet()) {
            // Map keys are considered to neither start nor end with a slash.
            String mountPath = mount.getKey();
            // Find the right mount for the secret path
            if (path.startsWith("/" + mountPath + "/")) {
                // Every exception from the engine goes through the mapper, which keeps the
                // project's own, such as the fragment checks, as they are.
                try {
                    // An empty Optional means the secret or the key was absent, which is not
                    // treated as an error.
                    return ENGINES.get(mount.getValue()).get(vaultTemplate, mountPath, secretUri);
                } catch (Exception e) {
                    throw HashicorpVaultExceptionMapper.map(e);
                }
            }
        }
        // Reached only when no mount matched; the exception below is thrown without going through
        // the mapper.
        log.debug("Cannot find a mount for uri {} : ", secretUri);
        for (Map.Entry<String, HashicorpSecretEngineEnum> entry : mounts.entrySet()) {
            log.debug("Mount {} : {}", entry.getKey(), entry.getValue());
        }
        throw new VaultException.BadSecretUriException(String.format("Cannot find a mount path for %s", secretUri));
    }

    @Override
    public VaultTestConnectionResult testConnection() {
        try {
            // Any reply without an exception counts as success; the capabilities returned for the
            // path are not inspected.
            vaultTemplate.write("/sys/capabilities-self", Map.of("paths", new String[]{"artifactory-connection-test"}));
            return VaultTestConnectionResult.builder()
                    .message("Connection was successful")
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.SUCCESS)
                    .build();
        } catch (Exception e) {
            // Failures never escape this method; the kind of result depends on the exception and
            // its direct cause.
            return HashicorpVaultExceptionMapper.mapToTestConnectionResult(e);
        }
    }

    @Override
    public void close() throws Exception {
        // The template is destroyed and its HTTP client closed, so this connection cannot be used
        // after close.
        vaultTemplate.destroy();
        requestFactory.destroy();
        log.trace("VaultTemplate destroyed");
    }

    private interface HashicorpSecretEngineCall {
        Optional<String> get(VaultTemplate vaultTemplate, String mountPath, URI secretUri);
    }

    private static class KV1SecretEngine implements HashicorpSecretEngineCall {
        /**
         * KV2 has no logger of its own and logs through the enclosing class's logger.
         */
        private final static Logger log = LoggerFactory.getLogger(KV1SecretEngine.class);

        /**
         * KV1 returns a flat key-to-string map as the response data.
         */
        private static class KV1VaultResponse extends HashMap<String, String> {
        }

        @Override
        public Optional<String> get(VaultTemplate vaultTemplate, String mountPath, URI secretUri) {
            log.trace("Fetching {} on mount path {}", secretUri, mountPath);
            String fragment = secretUri.getFragment();
            // The fragment names the key: "/kv/app#password" reads "/kv/app" and returns its
            // "password" entry.
            if (Strings.isNullOrEmpty(fragment)) {
                throw new VaultException.BadSecretUriException("URI Fragment needed for Hashicorp KV1");
            }
            // KV1 adds no extra path segment, so the URI path is read as given, leading slash
            // included.
            VaultResponseSupport<KV1VaultResponse> vaultResponse = vaultTemplate.read(secretUri.getPath(), KV1VaultResponse.class);
            if (vaultResponse != null && vaultResponse.getData() != null && vaultResponse.getData().containsKey(fragment)) {
                return Optional.of(vaultResponse.getData().get(fragment));
            }
            log.debug("Unable to find {}", secretUri);
            if (log.isTraceEnabled()) {
                if (vaultResponse == null) {
                    log.trace("Null vault response on {}", secretUri);
                } else if (vaultResponse.getData() == null) {
                    log.trace("Null vault data on {}", secretUri);
                } else if (!vaultResponse.getData().containsKey(fragment)) {
                    log.trace("Key {} not found on {}. Available keys : {} ", fragment, secretUri, String.join(",", vaultResponse.getData().keySet()));
                }
            }
            return Optional.empty();
        }
    }

    private static class KV2SecretEngine implements HashicorpSecretEngineCall {

        /**
         * KV2 nests the key-value pairs under a second data field beside metadata, so this wrapper
         * binds the inner map.
         */
        @lombok.Data
        private static class KV2VaultResponse {
            Map<String, String> data;
        }

        @Override
        public Optional<String> get(VaultTemplate vaultTemplate, String mountPath, URI secretUri) {
            String fragment = secretUri.getFragment();
            if (Strings.isNullOrEmpty(fragment)) {
                throw new VaultException.BadSecretUriException("URI Fragment needed for Hashicorp KV2");
            }
            // Inserts the KV2 data segment after the mount. Mount "secret" and path
            // "/secret/app/db" give substring(7) = "/app/db", so the read path is
            // "secret/data/app/db".
            String secretPath = mountPath + "/data" + secretUri.getPath().substring(mountPath.length() + 1);
            VaultResponseSupport<KV2VaultResponse> vaultResponse = vaultTemplate.read(secretPath, KV2VaultResponse.class);
            // Any nesting level may be absent, so every level is checked before the key lookup.
            if (vaultResponse != null && vaultResponse.getData() != null && vaultResponse.getData().data != null && vaultResponse.getData().data.containsKey(fragment)) {
                return Optional.of(vaultResponse.getData().data.get(fragment));
            }
            log.debug("Unable to find {}", secretUri);
            // The trace branches name the first missing level; the guard avoids joining the key
            // list when tracing is off.
            if (log.isTraceEnabled()) {
                if (vaultResponse == null) {
                    log.trace("Null vault response on {}", secretUri);
                } else if (vaultResponse.getData() == null) {
                    log.trace("Null vault data on {}", secretUri);
                } else if (vaultResponse.getData().data == null) {
                    log.trace("Null vault data/data on {}", secretUri);
                } else if (!vaultResponse.getData().data.containsKey(fragment)) {
                    log.trace("Key {} not found on {}. Available keys : {} ", fragment, secretUri, String.join(",", vaultResponse.getData().data.keySet()));
                }
            }
            return Optional.empty();
        }
    }
}
