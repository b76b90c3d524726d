package org.jalrenor.model.api.releasebundle.group;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's API model, which no registry serves: a group and the release bundle
 * versions that were distributed to it.
 */
@Data
public class GroupsStatusModel {
    private String groupId;
    private List<ReleaseBundleVersion> releaseBundles;

    @Data
    public static class ReleaseBundleVersion {
        private String name;
        private String version;
    }
}
