/*
 * Builds DenylistHttpBuilder clients from a SysConfig written into its own temp home for each
 * case, then sends requests to a LocalServer. The test checks which hosts are refused with
 * DenylistHostException: listed names and addresses in the listed range once the denylist is
 * enabled, loop.test as well once the loopback and private-range blocks are added, and nothing
 * when no enabled line is written.
 */
package org.jalrenor.client.http;

import com.google.common.cache.CacheBuilder;

import java.nio.file.Path;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.exception.DenylistHostException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DenylistHttpBuilderTest {

    @Test
    void refusesListedAndPolicyHostsOnly(@TempDir Path dir) throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Listed hosts are on loopback too, so that a fault could reach no other machine
            String list = "shared.security.denylist.addresses=[127.0.0.2/31, bad.test]";
            // Each case gets a separate home directory, because sysConfig writes
            // etc/system.properties under it and cases must not share one file.
            try (CloseableHttpClient client = build(dir.resolve("off"), list, "shared.security.denylist.enabled=true")) {
                // loop.test is not listed and the block flags are unset, so the request reaches
                // the server and gets 200.
                assertEquals(200, status(client, server.url("loop.test", "/ok")));
                assertThrows(DenylistHostException.class, () -> status(client, server.url("bad.test", "/")));
                assertThrows(DenylistHostException.class, () -> status(client, server.url("127.0.0.3", "/")));
            }
            try (CloseableHttpClient client = build(dir.resolve("on"), list, "shared.security.denylist.enabled=true",
                    "shared.security.denylist.block.loopback=true", "shared.security.denylist.block.private.range=true")) {
                // loop.test reaches the loopback server, so the same host that passed before is
                // now refused under the block flags.
                assertThrows(DenylistHostException.class, () -> status(client, server.url("loop.test", "/")));
            }
            // Disabled, the denylist lets all through
            try (CloseableHttpClient client = build(dir.resolve("disabled"), "shared.security.denylist.addresses=[loop.test]")) {
                // Here loop.test is listed, yet it still gets 200, because no enabled line is
                // written.
                assertEquals(200, status(client, server.url("loop.test", "/ok")));
            }
        }
    }

    private static CloseableHttpClient build(Path home, String... lines) throws Exception {
        // Each client gets a fresh empty Guava cache, so nothing cached for one case reaches
        // another.
        return new DenylistHttpBuilder<>(LocalServer.sysConfig(home, lines), CacheBuilder.newBuilder().build()).build();
    }

    private static int status(CloseableHttpClient client, String url) throws Exception {
        // Closing the response releases its connection before the next request on the same client.
        try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            return response.getStatusLine().getStatusCode();
        }
    }
}
