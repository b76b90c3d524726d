package org.jalrenor.client.util;

import com.google.common.cache.Cache;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.jalrenor.client.http.exception.DenylistHostException;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xbill.DNS.lookup.LookupResult;
import org.xbill.DNS.lookup.LookupSession;
import org.xbill.DNS.lookup.NoSuchDomainException;
import org.xbill.DNS.lookup.NoSuchRRSetException;

@Slf4j
public class DenylistValidator {

    /**
     * Order matters: ANY is tried first, and getSupportedType stops at the first success or
     * failure.
     */
    private static final List<Integer> TYPES = List.of(
            Type.ANY,
            Type.A,
            Type.AAAA,
            Type.CNAME
    );

    private final Set<IPAddress> denyListIPs;
    private final Set<String> denyList;
    private final Cache<String, Boolean> cache;

    private final LookupSession lookupSession;

    /**
     * Both policies are off until the setters enable them.
     */
    private boolean needBlockLoopback = false;
    private boolean needBlockPrivateRange = false;

    public DenylistValidator(@NonNull Set<String> denyList, Cache<String, Boolean> cache) {
        this.lookupSession = LookupSession.defaultBuilder().build();

        // Entries that do not parse as an IP or range are dropped here but stay in denyList for
        // name matching.
        this.denyListIPs = toIPAddress(denyList);
        this.denyList = denyList.stream().map(DenylistValidator::toHostName).collect(Collectors.toSet());
        this.cache = cache;
    }

    /**
     * Checks if a given hostname or IP address is blocked by the denylist or policy.
     *
     * <p>The check is performed in the following sequence:
     * <ol>
     *   <li>Cache check: returns immediately if the address is already cached.</li>
     *   <li>DNS check: for non-IP addresses, blocks the name if it is in the denylist, if its
     *       A or AAAA records match the denylist or the loopback or private range policy, or if its
     *       CNAME records match the denylist.</li>
     *   <li>IP address check: blocks the address if it matches an entry in the configured denylist.</li>
     *   <li>Loopback policy: blocks loopback addresses when {@link #needBlockLoopback} is enabled.</li>
     *   <li>Private range policy: blocks private-range addresses when {@link #needBlockPrivateRange} is enabled.</li>
     * </ol>
     * Results are cached where possible to optimize subsequent lookups.</p>
     *
     * @param address The hostname or IP address to be validated.
     * @return {@code true} if the address is blocked; {@code false} otherwise.
     * @throws DenylistHostException If the DNS lookup rejects the address as invalid.
     * @throws UnknownHostException If the DNS lookup reports that the domain does not exist.
     */
    @SneakyThrows
    public boolean isBlocked(String address) {
        // Check cache first
        AtomicReference<Boolean> isBlocked = new AtomicReference<>(cache.getIfPresent(address));
        // Hits are looked up by the raw input. A hostname blocked through its A or AAAA records is
        // cached under the resolved IP, not the name, so it is resolved again next time.
        if (isBlocked.get() != null) {
            log.debug("Address `{}` found in cache with blocked status {}", address, isBlocked);
            return isBlocked.get();
        }

        HostName hostName = new HostName(address);
        // Malformed input throws here; @SneakyThrows lets the checked exception escape undeclared.
        hostName.validate();

        if (!hostName.isAddress()) {
            // Hostname listed directly in the denylist
            if (denyList.contains(toHostName(address))) {
                // Case and a trailing dot play no part in the match.
                return blockAddress(address);
            }

            // Otherwise resolve the hostname and check its DNS records against the denylist
            Name name = Name.fromString(address);
            List<Integer> supportedTypes = getSupportedType(address);
            for (Integer type : supportedTypes) {
                try {
                    // get() blocks for each type in turn. Failures arrive wrapped in an
                    // ExecutionException, hence the getCause checks below.
                    lookupSession.lookupAsync(name, type)
                            .whenComplete((result, throwable) -> isBlocked.set(isBlockedByDnsLookup(result, address)))
                            .toCompletableFuture().get(); // we need to wait for completion to return boolean
                    // A false result only moves on to the next type; one blocking type is enough.
                    if (isBlocked.get() != null && isBlocked.get()) {
                        return isBlocked.get();
                    }
                } catch (Exception e) {
                    if (e.getCause() instanceof NoSuchDomainException) {
                        throw new UnknownHostException(address);
                    } else if (e.getCause() instanceof IllegalArgumentException) {
                        throw new DenylistHostException("BAD REQUEST");
                    } else if (e.getCause() instanceof NoSuchRRSetException) {
                        // if found set of DNS records by supported type
                        // but doesn't have DNS record of requested type
                        log.debug("DNS implemented another type for {}", address);
                    } else {
                        // Any other failure is rethrown unchanged through @SneakyThrows.
                        throw e;
                    }
                }
            }
            // No record blocks the name; nothing is cached under it
            return false;
        }

        // If not, we check the IP against denylist and we check the IP against loopback policy and private range policy
        IPAddress ip = hostName.getAddress();

        // Checks run denylist, then loopback, then private range; the first match is cached under
        // ip.toString().
        if (isInDenylist(ip)) {
            return blockAddress(ip.toString());
        }

        if (isLoopBack(ip)) {
            return blockAddress(ip.toString());
        }

        if (isPrivateRange(ip)) {
            return blockAddress(ip.toString());
        }

        // If not, we add to cache and return false
        cache.put(ip.toString(), false);

        return false;
    }

    /**
     * True when the address stands in the configured denylist or within one of its ranges; a null
     * address, as for a location that named a host, is not blocked here.
     */
    public boolean isIPBlocked(IPAddress ip) {
        return ip != null && isInDenylist(ip);
    }

    private boolean isInDenylist(IPAddress ip) {
        for (IPAddress ipAddress : denyListIPs) {
            if (ipAddress.contains(ip)) {
                return true;
            }
        }

        return false;
    }

    private boolean isLoopBack(IPAddress ip) {
        return needBlockLoopback && ip.isLoopback();
    }

    private boolean isPrivateRange(IPAddress ip) {
        return needBlockPrivateRange && ip.isLocal();
    }

    List<Integer> getSupportedType(String address) throws IOException {
        return getSupportedType(address, new ExtendedResolver());
    }

    /**
     * Examples: ANY answers NOERROR gives [ANY]; ANY fails, A succeeds, AAAA fails gives [A,
     * AAAA]; ANY fails and the rest succeed gives [A, AAAA, CNAME]. The failing type is still
     * included.
     */
    List<Integer> getSupportedType(String address, ExtendedResolver resolver) throws IOException {
        List<Integer> supportedTypes = new ArrayList<>();

        for (Integer type : TYPES) {
            // The name is made absolute against the root, so no search domain is appended.
            Record query = Record.newRecord(Name.fromString(address, Name.root), type, DClass.IN);
            // Synchronous network call; IOException propagates to the caller.
            int rcode = resolver.send(Message.newQuery(query)).getHeader().getRcode();

            // A successful ANY query covers all types; otherwise fall back to the individual types.
            if (type == Type.ANY) {
                if (rcode == Rcode.NOERROR) {
                    supportedTypes.add(Type.ANY);
                    break;
                }
            } else {
                supportedTypes.add(type);
                // stop after the first type whose query fails
                if (rcode != Rcode.NOERROR) {
                    break;
                }
            }
        }

        return supportedTypes;
    }

    public void assertIsDenylisted(HttpHost target) throws DenylistHostException {
        // Only the host name is checked; port and scheme play no part.
        boolean blocked = isBlocked(target.getHostName());
        if (blocked) {
            log.error("Host `{}` is blocked", target.getHostName());
            throw new DenylistHostException("BAD REQUEST");
        }
    }

    @SuppressWarnings("java:S2589")
    private Boolean isBlockedByDnsLookup(LookupResult records, String address) {
        // No records means not blocked, only a warning.
        if (records.getRecords().isEmpty()) {
            log.warn("No DNS records found for address {}", address);
        } else {
            for (Record rec : records.getRecords()) {
                if (rec instanceof ARecord a) {
                    log.debug("Found A record for address {}: {}", address, a.getAddress());
                    if (isBlockedByARecord(a.getAddress())) {
                        return blockAddress(a.getAddress().getHostAddress());
                    }
                } else if (rec instanceof AAAARecord aaaa) {
                    log.debug("Found AAAA record for address {}: {}", address, aaaa.getAddress());
                    if (isBlockedByARecord(aaaa.getAddress())) {
                        return blockAddress(aaaa.getAddress().getHostAddress());
                    }
                } else if (rec instanceof CNAMERecord cname) {
                    // Absolute names print with a trailing dot, which the match ignores.
                    String cnameString = cname.getTarget().toString();
                    log.debug("Found CNAME record for address {}: {}", address, cnameString);
                    if (denyList.contains(toHostName(cnameString))) {
                        // CNAME hits are not cached.
                        return blockAddress(cnameString, false);
                    }
                }
            }
        }
        return false;
    }

    private boolean isBlockedByARecord(InetAddress aRecord) {
        IPAddress resolved = new HostName(aRecord).getAddress();
        return isInDenylist(resolved) || isLoopBack(resolved) || isPrivateRange(resolved);
    }

    private boolean blockAddress(String address) {
        return blockAddress(address, true);
    }

    private boolean blockAddress(String address, boolean fillCache) {
        log.debug("Blocking address {}", address);
        if (fillCache) {
            cache.put(address, true);
        }
        return true;
    }

    /**
     * Host names compare without regard to case or a trailing dot.
     */
    private static String toHostName(String name) {
        return StringUtils.removeEnd(name.toLowerCase(Locale.ROOT), ".");
    }

    private Set<IPAddress> toIPAddress(Set<String> denyList) {
        if (denyList == null) {
            return Collections.emptySet();
        }
        return denyList.stream()
                .map(HostName::new)
                .map(HostName::getAddress)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Changing a policy does not clear the cache; earlier results keep their old status.
     */
    public void setNeedBlockLoopback(boolean needBlockLoopback) {
        this.needBlockLoopback = needBlockLoopback;
    }

    public void setNeedBlockPrivateRange(boolean needBlockPrivateRange) {
        this.needBlockPrivateRange = needBlockPrivateRange;
    }
}
