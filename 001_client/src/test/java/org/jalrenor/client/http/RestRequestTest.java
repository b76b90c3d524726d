/*
 * Checks that RestRequest.Builder.build takes a snapshot. Changing the body array or the builder
 * afterwards leaves the built request as it was. Repeated query params and headers keep their call
 * order, with contentType stored as a Content-Type header. The header list cannot be changed, and
 * an unset connect timeout reads 0.
 */
package org.jalrenor.client.http;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RestRequestTest {

    @Test
    void builderMakesSnapshotsOfTheRequest() {
        // "é" is two bytes in UTF-8, so the body comparison covers a multibyte encoding.
        byte[] body = "é".getBytes(StandardCharsets.UTF_8);
        RestRequest.Builder builder = RestRequest.post("/api/items").body(body)
                .queryParam("tag", "a").queryParam("tag", "b")
                .contentType("application/json").header("X-Trace", "1")
                .socketTimeout(500);
        RestRequest request = builder.build();
        // Zeroing the caller's array after build must not reach the request's body.
        body[0] = 0;
        // A header added after build must not appear in the request already built.
        builder.header("X-Late", "2");
        assertEquals("POST", request.getMethod());
        assertEquals("/api/items", request.getPath());
        assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), request.getBody());
        assertEquals(List.of(Pair.of("tag", "a"), Pair.of("tag", "b")), request.getQueryParams());
        // Content-Type comes first only because contentType was called before header.
        assertEquals(List.of(Pair.of("Content-Type", "application/json"), Pair.of("X-Trace", "1")), request.getHeaders());
        assertEquals(500, request.getSocketTimeout());
        assertEquals(0, request.getConnectTimeout());
        assertThrows(UnsupportedOperationException.class, () -> request.getHeaders().add(Pair.of("a", "b")));
        // A null charset means UTF-8
        assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), RestRequest.get("/").body("é", null).build().getBody());
        // A null path is refused at once with NullPointerException, before any builder is made.
        assertThrows(NullPointerException.class, () -> RestRequest.delete(null));
    }
}
