package org.jalrenor.common;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's JSON helper, which no registry serves: one shared Jackson mapper.
 */
public final class JsonUtils {
    private static final ObjectMapper INSTANCE = new ObjectMapper();

    private JsonUtils() {
    }

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }
}
