/*
 * Checks DenylistUtils built from a system configuration written into a temporary home folder:
 * which host names it reports as listed, and that testConnection lasts at least the configured
 * timeout whether the request succeeds or is refused. A loopback HttpServer answers /empty with
 * 204 and any other path with a 100,000 byte body.
 */
package org.jalrenor.client.util;

import com.jalrenor.sysconf.SysConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.http.exception.DenylistHostException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DenylistUtilsTest {

    @Test
    void testsHostsAndPadsConnectionsToTheTimeout(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("etc"));
        Files.write(home.resolve("etc/system.properties"), List.of("shared.security.denylist.enabled=true",
                "shared.security.denylist.addresses=[127.0.0.2/31, listed.test]"));
        DenylistUtils utils = new DenylistUtils(new SysConfig.Builder().withHome(home.toString()).build());
        // loop.test must resolve to the loopback server, since the requests below reach it by that
        // name, and its address lies outside the listed range.
        assertFalse(utils.testIsDenylisted("loop.test"));
        assertTrue(utils.testIsDenylisted("listed.test"));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/empty")) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(200, 100_000);
                exchange.getResponseBody().write(new byte[100_000]);
            }
            exchange.close();
        });
        server.start();
        utils.setTimeoutMillis(400);
        try {
            long start = System.nanoTime();
            try (CloseableHttpResponse response = utils.testConnection(new HttpGet("http://loop.test:" + server.getAddress().getPort() + "/empty"))) {
                assertEquals(204, response.getStatusLine().getStatusCode());
            }
            // Even a bodyless 204 must not come back before the 400 ms timeout, that is
            // 400,000,000 ns.
            assertTrue(System.nanoTime() - start >= 400_000_000L);
            // The whole body can be read after the call
            try (CloseableHttpResponse response = utils.testConnection(new HttpGet("http://loop.test:" + server.getAddress().getPort() + "/"))) {
                // Reading all 100,000 bytes after testConnection returns shows the wait left the
                // response open and whole.
                assertEquals(100_000, EntityUtils.toByteArray(response.getEntity()).length);
            }
            start = System.nanoTime();
            assertThrows(DenylistHostException.class, () -> utils.testConnection(new HttpGet("http://127.0.0.3:" + server.getAddress().getPort() + "/")));
            // A refused host also takes the full timeout, so elapsed time alone does not tell a
            // refused host from an allowed one.
            assertTrue(System.nanoTime() - start >= 400_000_000L);
        } finally {
            server.stop(0);
        }
    }
}
