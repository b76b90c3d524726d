/*
 * Reads a bracketed, comma-separated address list from the configuration once, at construction,
 * into a set of trimmed strings; getDenylist returns that set, or an empty immutable set when the
 * key is absent.
 */
package org.jalrenor.client.util;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Loads the denylist from the SysConfig.
 *
 */
public class DenylistLoader {

    private Set<String> denylist;

    public DenylistLoader(final SysConfig config) {
        load(config);
    }


    private void load (final SysConfig config){
        Optional<String> denyListAddresses = config.get("shared.security.denylist.addresses");
        if (denyListAddresses.isPresent()) {
            // Example: "[a, b,a]" loses one bracket at each end, is split on commas and trimmed,
            // giving {a, b}, since duplicates collapse.
            String addresses = StringUtils.removeStart(denyListAddresses.get(), "[");
            addresses = StringUtils.removeEnd(addresses, "]");
            denylist = Arrays.stream(addresses.split(",")).map(String::trim).collect(Collectors.toSet());
        }
    }

    public Set<String> getDenylist() {
        // An absent key leaves the field null until the first call here.
        if (denylist == null) {
            denylist = Set.of();
        }

        return denylist;
    }
}
