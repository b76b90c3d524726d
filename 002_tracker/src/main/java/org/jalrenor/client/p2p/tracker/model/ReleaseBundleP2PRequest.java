package org.jalrenor.client.p2p.tracker.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A release bundle version to distribute, and the ids of the groups to distribute it to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReleaseBundleP2PRequest {
    private String name;
    private String version;
    private List<String> groupIds;
}
