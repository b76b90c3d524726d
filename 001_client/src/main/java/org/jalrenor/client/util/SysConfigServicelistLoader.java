/*
 * Builds a name-to-URL map once, from a given configuration or one built from the detected home
 * directory. The key shared.security.servicelist.services lists the names in brackets, and each
 * name's URL is read from shared.security.servicelist.<name>. Lookups then only read that map, so
 * unknown names give null or false.
 */
package org.jalrenor.client.util;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the allowed services from the system configuration.
 */
public class SysConfigServicelistLoader implements ServicelistLoader {
    private static final Logger log = LoggerFactory.getLogger(SysConfigServicelistLoader.class);
    private final Map<String, String> servicesWithURLs = new HashMap<>();

    public SysConfigServicelistLoader() {
        // An IllegalStateException here is logged and leaves the map as far as loading got,
        // possibly empty.
        try {
            load(new SysConfig.Builder().withHome(SysConfig.detectAbsoluteHomeDir().getAbsolutePath()).build());
        } catch (IllegalStateException e) {
            log.warn("Failed to load the service list from the system configuration, continue without it. . Error: {}", e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    public SysConfigServicelistLoader(SysConfig config) {
        load(config);
    }

    private void load(final SysConfig config) {
        // A null config leaves the map empty rather than failing.
        if (config == null) {
            return;
        }

        Optional<String> serviceListString = config.get("shared.security.servicelist.services");
        if (serviceListString.isPresent()) {
            String services = StringUtils.removeStart(serviceListString.get(), "[");
            services = StringUtils.removeEnd(services, "]");
            List<String> serviceList = Arrays.stream(services.split(",")).map(String::trim).collect(Collectors.toList());
            // Example: "[a, b]" stores the values of shared.security.servicelist.a and
            // shared.security.servicelist.b under the keys a and b.
            serviceList.forEach(s -> servicesWithURLs.put(s, config.getOrFail("shared.security.servicelist." + s)));
        }
    }

    @Override
    public String getUrl(String serviceName) {
        return servicesWithURLs.get(serviceName);
    }

    @Override
    public boolean hasService(String serviceName) {
        return servicesWithURLs.containsKey(serviceName);
    }
}
