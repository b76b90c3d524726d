package org.jalrenor.client.http;

import com.jalrenor.sysconf.SysConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 for the tests. It answers "/redirect?to=URL" with a 302 to URL and
 * anything else with 200 and the path; it keeps the last request's URI as its request line gave
 * it (absolute when it came as to a proxy), its headers and its body size.
 */
class LocalServer implements AutoCloseable {
    final HttpServer server;
    volatile URI lastUri;
    final Map<String, String> lastHeaders = new ConcurrentHashMap<>();
    volatile long lastBodySize;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastUri = exchange.getRequestURI();
            lastHeaders.clear();
            exchange.getRequestHeaders().forEach((name, values) -> lastHeaders.put(name.toLowerCase(), values.get(0)));
            lastBodySize = exchange.getRequestBody().readAllBytes().length;
            String query = lastUri.getQuery();
            if (query != null && query.startsWith("to=")) {
                exchange.getResponseHeaders().set("Location", query.substring(3));
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = lastUri.getPath().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String host, String path) {
        return "http://" + host + ":" + port() + path;
    }

    /**
     * A SysConfig whose home is dir, holding these key=value lines.
     */
    static SysConfig sysConfig(Path dir, String... lines) throws IOException {
        Files.createDirectories(dir.resolve("etc"));
        Files.write(dir.resolve("etc/system.properties"), java.util.List.of(lines));
        return new SysConfig.Builder().withHome(dir.toString()).build();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
