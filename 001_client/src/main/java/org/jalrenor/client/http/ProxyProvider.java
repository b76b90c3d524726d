/*
 * Functional interface with one method, getProxy, that supplies an HttpHost proxy.
 */
package org.jalrenor.client.http;

import org.apache.http.HttpHost;

@FunctionalInterface
public interface ProxyProvider {

    HttpHost getProxy();
}
