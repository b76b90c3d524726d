package org.jalrenor.client.p2p.tracker;

import com.google.common.net.UrlEscapers;

import java.io.IOException;

import lombok.NonNull;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.client.p2p.tracker.exception.P2PClientException;
import org.jalrenor.client.p2p.tracker.exception.P2PDistributionException;
import org.jalrenor.client.p2p.tracker.model.ReleaseBundleP2PRequest;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.model.api.releasebundle.group.GroupsReleaseBundleStatusModel;
import org.jalrenor.model.api.releasebundle.group.GroupsStatusModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the replicator's P2P tracker endpoints. One HTTP client, built from the config at
 * construction, serves every call until close, and each request carries the service token as a
 * bearer header.
 */
public class P2PTrackerClientImpl implements P2PTrackerClient {

    private static final Logger log = LoggerFactory.getLogger(P2PTrackerClientImpl.class);

    private static final String TRACKER_URL = "/api/v3/p2p/tracker";
    private static final String DISTRIBUTE_BUNDLE_URL = TRACKER_URL + "/bundle";
    /**
     * Brace placeholders are filled by plain string replacement in the methods below.
     */
    private static final String RELEASE_BUNDLE_STATUS_URL = TRACKER_URL + "/bundles/versions/{name}/{version}";
    private static final String DISTRIBUTION_GROUP_STATUS_URL = TRACKER_URL + "/bundles/groups/{group_id}";

    private final P2PTrackerClientConfig config;
    private final CloseableHttpClient httpClient;

    public P2PTrackerClientImpl(@NonNull P2PTrackerClientConfig config) {
        this.config = config;
        // Timeouts, interceptor and proxy are read only here, so later config changes do not reach
        // this client; URL and token are read again on every request.
        this.httpClient = new HttpBuilder()
                .connectionTimeout(config.getConnectionTimeout())
                .socketTimeout(config.getSocketTimeout())
                .addRequestInterceptor(config.getInterceptor())
                .proxy(config.getProxyConfig())
                .build();
    }

    /**
     * This method sends a release bundle distribution request to the P2P tracker.
     *
     * @param request the release bundle distribution request.
     * @throws IOException in case of any connection or parsing error.
     */
    @Override
    public void distribute(@NonNull ReleaseBundleP2PRequest request) throws IOException {
        // Only status 200 counts as success, so any other code, even another 2xx, raises
        // P2PDistributionException. The response is closed either way.
        try (CloseableHttpResponse response = sendPostRequest(DISTRIBUTE_BUNDLE_URL, request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new P2PDistributionException(response.getStatusLine());
            }
        }
    }

    /**
     * This method retrieves the distribution results of a specific Release Bundle from all related groups.
     *
     * @param name    RB name.
     * @param version RB version.
     * @return details of Release Bundle distribution results.
     * @throws IOException in case of any connection or parsing error.
     */
    @Override
    @NonNull
    public GroupsReleaseBundleStatusModel getReleaseBundleDistributionStatus(@NonNull String name,
                                                                             @NonNull String version) throws IOException {
        // Name and version are inserted as escaped path segments, e.g. "rb" and "1.0" give
        // "/api/v3/p2p/tracker/bundles/versions/rb/1.0".
        String apiPath = RELEASE_BUNDLE_STATUS_URL
                .replace("{name}", UrlEscapers.urlPathSegmentEscaper().escape(name))
                .replace("{version}", UrlEscapers.urlPathSegmentEscaper().escape(version));

        try (CloseableHttpResponse response = sendGetRequest(apiPath)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new P2PClientException(response.getStatusLine());
            }

            // Parsing happens inside the try so the body stream is read before the response is
            // closed.
            return parseResponseEntity(response.getEntity(), GroupsReleaseBundleStatusModel.class);
        }
    }

    /**
     * This method retrieves the distribution results of a group.
     *
     * @param groupId id of the group to retrieve.
     * @return details of the group.
     * @throws IOException in case of any connection or parsing error.
     */
    @Override
    @NonNull
    public GroupsStatusModel getDistributionGroupStatus(@NonNull String groupId) throws IOException {
        String apiPath = DISTRIBUTION_GROUP_STATUS_URL
                .replace("{group_id}", UrlEscapers.urlPathSegmentEscaper().escape(groupId));

        try (CloseableHttpResponse response = sendGetRequest(apiPath)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new P2PClientException(response.getStatusLine());
            }

            return parseResponseEntity(response.getEntity(), GroupsStatusModel.class);
        }
    }

    @NonNull
    private <T> CloseableHttpResponse sendPostRequest(@NonNull String relativeUrl, @NonNull T body) throws IOException {
        HttpPost post = new HttpPost(buildRequestUrl(relativeUrl));
        post.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());

        // The body goes out as JSON through the shared JsonUtils mapper, and the Accept header
        // asks for JSON back.
        String messageSerialized = JsonUtils.getInstance().writeValueAsString(body);
        StringEntity entity = new StringEntity(messageSerialized, ContentType.APPLICATION_JSON);
        post.setEntity(entity);

        return sendRequest(post);
    }

    @NonNull
    private CloseableHttpResponse sendGetRequest(@NonNull String relativeUrl) throws IOException {
        HttpGet get = new HttpGet(buildRequestUrl(relativeUrl));
        return sendRequest(get);
    }

    @NonNull
    private String buildRequestUrl(@NonNull String endpointUrl) {
        return config.getReplicatorUrl() + endpointUrl;
    }

    @NonNull
    private CloseableHttpResponse sendRequest(@NonNull HttpUriRequest httpRequest) throws IOException {
        // Set in this one place so both GET and POST are authenticated; setHeader replaces any
        // Authorization header already on the request.
        httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + config.getServiceToken());
        return getHttpClient().execute(httpRequest);
    }

    /**
     * Requests and close reach the client only through this accessor, never the field.
     */
    CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Closes this class, and in turn closes the associated HTTP client.
     */
    @Override
    public void close() throws IOException {
        if (getHttpClient() != null) {
            getHttpClient().close();
        }
    }

    private <T> T parseResponseEntity(HttpEntity entity, Class<T> typeClass) throws IOException {
        return JsonUtils.getInstance().readValue(entity.getContent(), typeClass);
    }
}
