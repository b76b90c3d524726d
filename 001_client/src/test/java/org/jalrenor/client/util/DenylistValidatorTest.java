/*
 * Checks DenylistValidator against a denylist of addresses, CIDR ranges and host names, with
 * loopback and private-range blocking switched by one flag. Names are resolved, so a name is
 * blocked when it is listed or when it resolves to a blocked address. All validators of a test
 * share the cache field, and the tests check what is stored there and that stored answers are
 * used.
 */
package org.jalrenor.client.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.UnknownHostException;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Names resolve through the DNS server of stubs/up (stubs/dns/hosts).
 */
class DenylistValidatorTest {
    /**
     * Not static: JUnit creates a test instance per method, so each test starts with an empty
     * cache.
     */
    private final Cache<String, Boolean> cache = CacheBuilder.newBuilder().build();

    private DenylistValidator validator(Set<String> denylist, boolean blockPolicies) {
        DenylistValidator validator = new DenylistValidator(denylist, cache);
        validator.setNeedBlockLoopback(blockPolicies);
        validator.setNeedBlockPrivateRange(blockPolicies);
        return validator;
    }

    @Test
    void blocksListedAddressesRangesAndNames() {
        DenylistValidator validator = validator(Set.of("192.0.2.0/24", "10.1.2.3", "bad.test"), false);
        assertFalse(validator.isBlocked("1.2.3.4"));
        assertFalse(validator.isBlocked("127.0.0.1"));
        assertTrue(validator.isBlocked("192.0.2.5"));
        assertTrue(validator.isBlocked("10.1.2.3"));
        assertTrue(validator.isBlocked("bad.test"));
        // listed.test and alias.test are not in the set and are blocked only through the addresses
        // they resolve to.
        assertTrue(validator.isBlocked("listed.test"));
        assertTrue(validator.isBlocked("alias.test"));
        assertFalse(validator.isBlocked("loop.test"));
        assertThrows(UnknownHostException.class, () -> validator.isBlocked("unknown.test"));
        // Names match without regard to case or a trailing dot
        assertTrue(validator.isBlocked("BAD.Test."));
        assertFalse(validator.isBlocked("loop.test."));
        // Case and a trailing dot are ignored in denylist entries too, not only in the queried
        // name.
        assertTrue(validator(Set.of("Bad.Test."), false).isBlocked("bad.test"));
    }

    @Test
    void blocksLoopbackAndPrivateRangesByPolicy() {
        DenylistValidator validator = validator(Set.of(), true);
        assertTrue(validator.isBlocked("127.0.0.5"));
        assertTrue(validator.isBlocked("loop.test"));
        assertTrue(validator.isBlocked("192.168.1.1"));
        assertTrue(validator.isBlocked("private.test"));
        assertFalse(validator.isBlocked("8.8.8.8"));
    }

    @Test
    void nameThatNoRecordBlocksPassesAndIsNotCached() {
        DenylistValidator validator = validator(Set.of("192.0.2.0/24"), true);
        assertFalse(validator.isBlocked("public.test"));
        // An allowed name leaves no entry, so a validator with other policies decides afresh, as
        // the next line shows with both policies off.
        assertNull(cache.getIfPresent("public.test"));
        assertFalse(validator(Set.of(), false).isBlocked("public.test"));
    }

    @Test
    void cachesResultsAndTrustsTheCache() {
        DenylistValidator validator = validator(Set.of("192.0.2.0/24"), false);
        assertTrue(validator.isBlocked("192.0.2.9"));
        assertFalse(validator.isBlocked("1.2.3.4"));
        assertEquals(true, cache.getIfPresent("192.0.2.9"));
        assertEquals(false, cache.getIfPresent("1.2.3.4"));
        // Planting true for an address the list allows proves that isBlocked answers from the
        // cache without checking the list.
        cache.put("1.2.3.4", true);
        assertTrue(validator.isBlocked("1.2.3.4"));
    }
}
