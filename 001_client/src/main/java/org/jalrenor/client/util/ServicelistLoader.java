/*
 * Lookup contract mapping a service name to its URL, with a membership check.
 */
package org.jalrenor.client.util;

public interface ServicelistLoader {

    String getUrl(String serviceName);

    boolean hasService(String serviceName);
}
