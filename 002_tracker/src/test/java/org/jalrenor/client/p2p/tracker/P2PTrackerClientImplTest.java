/*
 * Runs P2PTrackerClientImpl against a tracker whose URL and token come from servers.properties in
 * the folder named by the stubs.dir property. It distributes two versions of a bundle, reads
 * version and group status back, and expects P2PClientException for an unknown version or group
 * and P2PDistributionException for a refused request. A random UUID in every name keeps runs
 * against the same tracker apart.
 */
package org.jalrenor.client.p2p.tracker;

import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.jalrenor.client.p2p.tracker.exception.P2PClientException;
import org.jalrenor.client.p2p.tracker.exception.P2PDistributionException;
import org.jalrenor.client.p2p.tracker.model.ReleaseBundleP2PRequest;
import org.jalrenor.model.api.releasebundle.group.GroupsReleaseBundleStatusModel;
import org.jalrenor.model.api.releasebundle.group.GroupsStatusModel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Against the P2P tracker stand-in of stubs/up.
 */
class P2PTrackerClientImplTest {

    @Test
    void distributesAndReadsTheStatusBack() throws Exception {
        Properties servers = new Properties();
        try (Reader reader = new FileReader(System.getProperty("stubs.dir") + "/servers.properties")) {
            servers.load(reader);
        }
        String run = UUID.randomUUID().toString();
        String groupA = "a-" + run;
        String groupB = "b-" + run;
        P2PTrackerClientConfig config = P2PTrackerClientConfig.builder()
                .replicatorUrl(servers.getProperty("tracker.url"))
                .serviceToken(servers.getProperty("tracker.token"))
                .build();
        try (P2PTrackerClient client = new P2PTrackerClientImpl(config)) {
            client.distribute(new ReleaseBundleP2PRequest("rb-" + run, "1.0", List.of(groupA, groupB)));
            client.distribute(new ReleaseBundleP2PRequest("rb-" + run, "2.0", List.of(groupB)));

            GroupsReleaseBundleStatusModel version = client.getReleaseBundleDistributionStatus("rb-" + run, "1.0");
            // Version 1.0 went to both groups, so its status lists them in the order given.
            assertEquals(List.of(groupA, groupB), version.getGroupIds());
            GroupsStatusModel group = client.getDistributionGroupStatus(groupB);
            // groupB received both versions, so its status holds 1.0 and 2.0 in that order.
            assertEquals(List.of("1.0", "2.0"), group.getReleaseBundles().stream().map(GroupsStatusModel.ReleaseBundleVersion::getVersion).toList());

            assertThrows(P2PClientException.class, () -> client.getReleaseBundleDistributionStatus("rb-" + run, "9.9"));
            assertThrows(P2PClientException.class, () -> client.getDistributionGroupStatus("none-" + run));
            P2PDistributionException refused = assertThrows(P2PDistributionException.class, () -> client.distribute(new ReleaseBundleP2PRequest(null, "1.0", List.of())));
            // The message joins code and reason phrase from the status line: a request with no
            // name gets 400 Bad Request.
            assertEquals("P2P tracker request failed: 400 Bad Request", refused.getMessage());
        }
        // The same config object is changed and a second client built from it; the wrong token
        // must surface as a refused distribution, not as another error.
        config.setServiceToken("wrong");
        try (P2PTrackerClient client = new P2PTrackerClientImpl(config)) {
            assertThrows(P2PDistributionException.class, () -> client.distribute(new ReleaseBundleP2PRequest("rb-" + run, "3.0", List.of(groupA))));
        }
    }
}
