package org.jalrenor.client.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * HTTP request object
 */
public class RestRequest {

    private final String method;
    private final String path;
    private final byte[] body;
    private final List<Pair<String, String>> queryParams;
    private final List<Pair<String, String>> headers;
    /**
     * Null means unset. The builder defaults both timeouts to 0, so null arrives only when passed
     * explicitly to the builder.
     */
    private final Integer socketTimeout;
    private final Integer connectTimeout;

    /**
     * Body and both lists are copied, so later changes to the builder or the caller's array don't
     * reach the request. The lists become read-only. A null method or path throws
     * NullPointerException here.
     */
    private RestRequest(@Nonnull String method, @Nonnull String path, @Nullable byte[] body,
            @Nonnull List<Pair<String, String>> queryParams,
            @Nonnull List<Pair<String, String>> headers, Integer socketTimeout, Integer connectTimeout) {
        this.method = Objects.requireNonNull(method, "method is required");
        this.path = Objects.requireNonNull(path, "path is required");
        this.body = body == null ? null : Arrays.copyOf(body, body.length);
        this.queryParams = Collections.unmodifiableList(new ArrayList<>(queryParams));
        this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
        this.socketTimeout = socketTimeout;
        this.connectTimeout = connectTimeout;
    }

    /**
     * Starts building a {@link RestRequest} given a method and path.
     */
    public static Builder request(@Nonnull String method, @Nonnull String path) {
        return new Builder(method, path);
    }

    /**
     * Starts building a GET {@link RestRequest} given a {@code path}.
     */
    public static Builder get(@Nonnull String path) {
        return request("GET", path);
    }

    /**
     * Starts building a POST {@link RestRequest} given a {@code path}.
     */
    public static Builder post(@Nonnull String path) {
        return request("POST", path);
    }

    /**
     * Starts building a PUT {@link RestRequest} given a {@code path}.
     */
    public static Builder put(@Nonnull String path) {
        return request("PUT", path);
    }

    /**
     * Starts building a PATCH {@link RestRequest} given a {@code path}.
     */
    public static Builder patch(@Nonnull String path) {
        return request("PATCH", path);
    }

    /**
     * Starts building a DELETE {@link RestRequest} given a {@code path}.
     */
    public static Builder delete(@Nonnull String path) {
        return request("DELETE", path);
    }

    /**
     * Starts building a HEAD {@link RestRequest} given a {@code path}.
     */
    public static Builder head(@Nonnull String path) {
        return request("HEAD", path);
    }

    /**
     * Returns the HTTP method to use for the request.
     */
    @Nonnull
    public String getMethod() {
        return method;
    }

    /**
     * Returns the path to use for the request.
     */
    @Nonnull
    public String getPath() {
        return path;
    }

    /**
     * Returns the body to use for the request, if any.
     */
    @Nullable
    public byte[] getBody() {
        // The stored array is returned without copying, so changes a caller makes to it are
        // visible in this request.
        return body;
    }

    /**
     * Returns the query parameters for the request, never null.
     */
    @Nonnull
    public List<Pair<String, String>> getQueryParams() {
        return queryParams;
    }

    /**
     * Returns the headers for the request, never null.
     */
    @Nonnull
    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    /**
     * Returns the socket timeout for the request.
     */
    @Nullable
    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Returns the connect timeout for the request.
     */
    @Nullable
    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * A builder to construct a {@link RestRequest}
     */
    public static class Builder {

        private final String method;
        private final String path;
        private byte[] body;
        private final List<Pair<String, String>> queryParams = new ArrayList<>();
        private final List<Pair<String, String>> headers = new ArrayList<>();
        /**
         * Both timeouts default to 0, not null.
         */
        private Integer socketTimeout = 0;
        private Integer connectTimeout = 0;

        private Builder(@Nonnull String method, @Nonnull String path) {
            this.method = Objects.requireNonNull(method, "method is required");
            this.path = Objects.requireNonNull(path, "path is required");
        }

        /**
         * Adds a body to the request
         */
        @Nonnull
        public Builder body(byte[] body) {
            // The caller's array is kept until build() copies it; changes made to it before
            // build() are included in the request.
            this.body = body;
            return this;
        }

        /**
         * Adds a body (and optionally, a charset) to the request
         */
        @Nonnull
        public Builder body(String body, Charset charset) {
            // A null charset means UTF-8; a null body clears any body set earlier.
            charset = charset == null ? StandardCharsets.UTF_8 : charset;
            this.body = body == null ? null : body.getBytes(charset);
            return this;
        }

        /**
         * Adds a query parameter to the request
         */
        @Nonnull
        public Builder queryParam(@Nonnull String key, String value) {
            // Entries are appended, so repeated keys and their order are preserved; null values
            // are accepted.
            this.queryParams.add(Pair.of(key, value));
            return this;
        }

        /**
         * Adds a header to the request
         */
        @Nonnull
        public Builder header(@Nonnull String name, String value) {
            // Headers are appended, not replaced; setting the same name twice keeps both entries.
            this.headers.add(Pair.of(name, value));
            return this;
        }

        /**
         * Adds a Content-Type header to the request
         */
        @Nonnull
        public Builder contentType(@Nonnull String contentType) {
            // Calling this twice yields two Content-Type entries.
            return header("Content-Type", contentType);
        }

        /**
         * Sets the socket timeout for the request
         *
         * @param socketTimeout Socket timeout.
         * @return The same Builder instance.
         */
        public Builder socketTimeout(Integer socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Sets the connect timeout for the request
         *
         * @param connectTimeout Connect timeout.
         * @return The same Builder instance.
         */
        public Builder connectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public RestRequest build() {
            // Can be called repeatedly; each request gets its own snapshot of the builder's state.
            return new RestRequest(method, path, body, queryParams, headers, socketTimeout, connectTimeout);
        }
    }
}
