package org.jalrenor.client.http.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Host and port of an HTTP proxy.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProxyConfig {
    private String host;
    private int port;
}
