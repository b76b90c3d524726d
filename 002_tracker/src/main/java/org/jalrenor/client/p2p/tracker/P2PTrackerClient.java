package org.jalrenor.client.p2p.tracker;

import java.io.Closeable;
import java.io.IOException;

import lombok.NonNull;

import org.jalrenor.client.p2p.tracker.model.ReleaseBundleP2PRequest;
import org.jalrenor.model.api.releasebundle.group.GroupsReleaseBundleStatusModel;
import org.jalrenor.model.api.releasebundle.group.GroupsStatusModel;

/**
 * Extends Closeable, so whoever creates a client owns it and must close it once done. In the HTTP
 * implementation, closing releases the underlying HTTP client, after which no further requests can
 * be sent.
 */
public interface P2PTrackerClient extends Closeable {

    /**
     * This method sends a release bundle distribution request to the P2P tracker.
     *
     * @param request the release bundle distribution request.
     * @throws IOException in case of any connection or parsing error.
     */
    void distribute(@NonNull ReleaseBundleP2PRequest request) throws IOException;

    /**
     * This method retrieves the distribution results of a specific Release Bundle from all related groups.
     *
     * @param name    RB name.
     * @param version RB version.
     * @return details of Release Bundle distribution results.
     * @throws IOException in case of any connection or parsing error.
     */
    @NonNull
    GroupsReleaseBundleStatusModel getReleaseBundleDistributionStatus(@NonNull String name, @NonNull String version) throws IOException;

    /**
     * This method retrieves the distribution results of a group.
     *
     * @param groupId id of the group to retrieve.
     * @return details of the group.
     * @throws IOException in case of any connection or parsing error.
     */
    @NonNull
    GroupsStatusModel getDistributionGroupStatus(@NonNull String groupId) throws IOException;
}
