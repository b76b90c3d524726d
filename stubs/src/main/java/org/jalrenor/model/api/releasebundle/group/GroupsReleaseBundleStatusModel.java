package org.jalrenor.model.api.releasebundle.group;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's API model, which no registry serves: a release bundle version and the
 * ids of the groups that it was distributed to.
 */
@Data
public class GroupsReleaseBundleStatusModel {
    private String name;
    private String version;
    private List<String> groupIds;
}
