package org.jalrenor.common;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's common argument checks, which no registry serves.
 */
public final class ArgUtils {

    private ArgUtils() {
    }

    public static String requireNonBlank(String value, String message) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> T requireSatisfies(T value, Predicate<? super T> predicate, String message) {
        if (!predicate.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
