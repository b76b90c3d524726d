/*
 * Checks how ServiceHttpBuilder picks a target: a service named in the configured service list
 * gets a client aimed at its listed URL, while any other service goes through the local router on
 * its internal port under a path prefix. Each assertion expects the response body to equal the
 * path that reached the server. Blank service names, and build(true) for the unsupported xray
 * service, are expected to fail.
 */
package org.jalrenor.client.http;

import java.nio.file.Path;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.util.SysConfigServicelistLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServiceHttpBuilderTest {

    @Test
    void listedServicesGoToTheirUrlAndOthersToTheLocalRouter(@TempDir Path home) throws Exception {
        try (LocalServer service = new LocalServer(); LocalServer router = new LocalServer()) {
            SysConfigServicelistLoader loader = new SysConfigServicelistLoader(LocalServer.sysConfig(home,
                    "shared.security.servicelist.services=[metadata, catalog]",
                    "shared.security.servicelist.metadata=" + service.url("127.0.0.1", ""),
                    "shared.security.servicelist.catalog=http://127.0.0.1:1",
                    "router.entrypoints.internalPort=" + router.port()));
            // A loader of another configuration changes nothing for this one
            new SysConfigServicelistLoader(LocalServer.sysConfig(home.resolve("other"), "shared.security.servicelist.services=[metadata]",
                    "shared.security.servicelist.metadata=http://127.0.0.1:1"));
            // Set only around the builds and requests and cleared in finally, so the home folder
            // does not leak into other tests of the same JVM.
            System.setProperty("jalrenor.home", home.toString());
            try (CloseableHttpClient listed = new ServiceHttpBuilder("metadata", loader).build();
                 CloseableHttpClient unlisted = new ServiceHttpBuilder(ServiceHttpBuilder.JFrogService.ACCESS, loader).build()) {
                assertEquals("/api/v1/ping", body(listed, "/api/v1/ping"));
                assertEquals("/access/api/v1/ping", body(unlisted, "/api/v1/ping"));
                // A relative path without a leading slash still gets the prefix with one slash
                // between them: api/x arrives as /access/api/x.
                assertEquals("/access/api/x", body(unlisted, "api/x"));
                // An absolute URL is left as it is
                assertEquals("/abs", body(unlisted, router.url("127.0.0.1", "/abs")));
            } finally {
                System.clearProperty("jalrenor.home");
            }
        }
        // A name of only whitespace counts as blank and already fails in the constructor, before
        // any build.
        assertThrows(IllegalArgumentException.class, () -> new ServiceHttpBuilder(" "));
        assertThrows(UnsupportedOperationException.class, () -> new ServiceHttpBuilder("xray").build(true));
    }

    private static String body(CloseableHttpClient client, String uri) throws Exception {
        try (CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
            return EntityUtils.toString(response.getEntity());
        }
    }
}
