/*
 * Runs the three clients in turn against addresses from servers.properties in the stubs.dir
 * folder. VaultClient reads one field of a KV version 2 secret, P2PTrackerClientImpl distributes a
 * release bundle to two groups and prints what the tracker reports, and a client from
 * DenylistHttpBuilder requests a listed host. Each client lives in its own try-with-resources
 * block and is closed before the next part starts. The denylist part takes its settings from the
 * home folder that SysConfig.detectAbsoluteHomeDir finds.
 */
package org.jalrenor.example;

import com.google.common.cache.CacheBuilder;
import com.jalrenor.sysconf.SysConfig;

import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.DenylistHttpBuilder;
import org.jalrenor.client.http.exception.DenylistHostException;
import org.jalrenor.client.p2p.tracker.P2PTrackerClient;
import org.jalrenor.client.p2p.tracker.P2PTrackerClientConfig;
import org.jalrenor.client.p2p.tracker.P2PTrackerClientImpl;
import org.jalrenor.client.p2p.tracker.model.ReleaseBundleP2PRequest;
import org.jalrenor.client.vault.InMemoryVaultConfigurationProvider;
import org.jalrenor.client.vault.VaultClient;
import org.jalrenor.client.vault.hashicorp.HashicorpSecretEngineEnum;
import org.jalrenor.client.vault.hashicorp.HashicorpVaultConfigurationAppRole;
import org.jalrenor.model.api.releasebundle.group.GroupsReleaseBundleStatusModel;
import org.jalrenor.model.api.releasebundle.group.GroupsStatusModel;

/**
 * Reads a secret from Vault, distributes a release bundle through the P2P tracker, and shows the
 * denylist refusing a host, against the servers that stubs/up starts.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties servers = new Properties();
        try (Reader reader = new FileReader(System.getProperty("stubs.dir") + "/servers.properties")) {
            servers.load(reader);
        }

        // A secret from a KV version 2 mount, logged in by AppRole
        HashicorpVaultConfigurationAppRole vault = HashicorpVaultConfigurationAppRole.builder()
                .uri(URI.create(servers.getProperty("vault.url")))
                .roleId(servers.getProperty("vault.reader.role_id"))
                .secretId(servers.getProperty("vault.reader.secret_id"))
                .mounts(Map.of("kv2", HashicorpSecretEngineEnum.KV2))
                .build();
        // The key main becomes the host of the secret URI below, and kv2 after it must be one of
        // the mounts configured above.
        try (VaultClient vaultClient = new VaultClient(new InMemoryVaultConfigurationProvider().with("main", vault))) {
            String secretUri = "vault://main/kv2/app#db_password";
            // orElse prints (none) when the secret or field is absent, which get reports as an
            // empty Optional rather than an exception.
            System.out.println("Secret " + secretUri + ": " + vaultClient.get(URI.create(secretUri)).orElse("(none)"));
        }

        // A release bundle distributed to two groups, and what the tracker says of it
        P2PTrackerClientConfig trackerConfig = P2PTrackerClientConfig.builder()
                .replicatorUrl(servers.getProperty("tracker.url"))
                .serviceToken(servers.getProperty("tracker.token"))
                .build();
        try (P2PTrackerClient tracker = new P2PTrackerClientImpl(trackerConfig)) {
            // A refused distribution throws, and main ends before any status is read.
            tracker.distribute(new ReleaseBundleP2PRequest("example-bundle", "1.0.0", List.of("edge-eu", "edge-us")));
            GroupsReleaseBundleStatusModel status = tracker.getReleaseBundleDistributionStatus("example-bundle", "1.0.0");
            System.out.println("Release bundle " + status.getName() + " " + status.getVersion() + " went to groups " + status.getGroupIds());
            GroupsStatusModel group = tracker.getDistributionGroupStatus("edge-eu");
            // A group status can list several bundles; each version is printed with the group id.
            for (GroupsStatusModel.ReleaseBundleVersion version : group.getReleaseBundles()) {
                System.out.println("Group " + group.getGroupId() + " has " + version.getName() + " " + version.getVersion());
            }
        }

        // A client with the denylist of example/home/etc/system.properties on
        SysConfig sysConfig = new SysConfig.Builder().withHome(SysConfig.detectAbsoluteHomeDir().getAbsolutePath()).build();
        String listed = "http://listed.test/";
        // The Guava cache has no size limit or expiry, so denylist answers stored in it last as
        // long as the client.
        try (CloseableHttpClient client = new DenylistHttpBuilder<>(sysConfig, CacheBuilder.newBuilder().build()).build()) {
            // If listed.test is denied, execute throws DenylistHostException; the catch runs after
            // try-with-resources has already closed the client.
            client.execute(new HttpGet(listed)).close();
            System.out.println("Request to " + listed + " went through");
        } catch (DenylistHostException e) {
            System.out.println("Request to " + listed + " refused: " + e);
        }
    }
}
