/*
 * Secret engine types that the mounts maps assign to mount path prefixes.
 */
package org.jalrenor.client.vault.hashicorp;

public enum HashicorpSecretEngineEnum {
    KV1, KV2
}
