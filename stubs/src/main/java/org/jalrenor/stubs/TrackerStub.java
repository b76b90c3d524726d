package org.jalrenor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.model.api.releasebundle.group.GroupsReleaseBundleStatusModel;
import org.jalrenor.model.api.releasebundle.group.GroupsStatusModel;

/**
 * Plain stand-in for a replicator's P2P tracker API, which is not to be had: keeps the
 * distributions that it is sent in memory and answers their status. Listens on 127.0.0.1 only.
 * Usage: TrackerStub PORT TOKEN
 */
public class TrackerStub {
    private static final String PREFIX = "/api/v3/p2p/tracker";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * "name/version" to the ids of the groups that the version went to, in the order received.
     */
    private final Map<String, List<String>> groupsPerVersion = new LinkedHashMap<>();
    private final String token;

    TrackerStub(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        TrackerStub tracker = new TrackerStub(args[1]);
        server.createContext(PREFIX, exchange -> {
            try (exchange) {
                tracker.handle(exchange);
            }
        });
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, Map.of("error", "unauthorized"));
            return;
        }
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        if (method.equals("POST") && path.length == 2 && path[1].equals("bundle")) {
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            if (body == null || !body.hasNonNull("name") || !body.hasNonNull("version")) {
                reply(exchange, 400, Map.of("error", "name and version are required"));
                return;
            }
            List<String> groups = groupsPerVersion.computeIfAbsent(body.get("name").asText() + "/" + body.get("version").asText(), key -> new ArrayList<>());
            for (JsonNode groupId : body.path("groupIds")) {
                if (!groups.contains(groupId.asText())) {
                    groups.add(groupId.asText());
                }
            }
            reply(exchange, 200, Map.of());
        } else if (method.equals("GET") && path.length == 5 && path[2].equals("versions") && groupsPerVersion.containsKey(path[3] + "/" + path[4])) {
            GroupsReleaseBundleStatusModel status = new GroupsReleaseBundleStatusModel();
            status.setName(path[3]);
            status.setVersion(path[4]);
            status.setGroupIds(groupsPerVersion.get(path[3] + "/" + path[4]));
            reply(exchange, 200, status);
        } else if (method.equals("GET") && path.length == 4 && path[2].equals("groups") && groupStatus(path[3]) != null) {
            reply(exchange, 200, groupStatus(path[3]));
        } else {
            reply(exchange, 404, Map.of("error", "not found"));
        }
    }

    /**
     * The versions that went to the group, or null when none did.
     */
    private GroupsStatusModel groupStatus(String groupId) {
        List<GroupsStatusModel.ReleaseBundleVersion> versions = new ArrayList<>();
        groupsPerVersion.forEach((nameAndVersion, groups) -> {
            if (groups.contains(groupId)) {
                GroupsStatusModel.ReleaseBundleVersion version = new GroupsStatusModel.ReleaseBundleVersion();
                version.setName(nameAndVersion.substring(0, nameAndVersion.lastIndexOf('/')));
                version.setVersion(nameAndVersion.substring(nameAndVersion.lastIndexOf('/') + 1));
                versions.add(version);
            }
        });
        if (versions.isEmpty()) {
            return null;
        }
        GroupsStatusModel status = new GroupsStatusModel();
        status.setGroupId(groupId);
        status.setReleaseBundles(versions);
        return status;
    }

    private static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
