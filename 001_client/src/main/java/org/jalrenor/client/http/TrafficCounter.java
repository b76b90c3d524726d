package org.jalrenor.client.http;

/**
 * Interface for measuring the traffic of HTTP calls.
 * Usage: Acquire an instance of {@link TrafficCounter} and check the byte count of the HTTP call before you close the client.
 */
public interface TrafficCounter {
    /**
     * Bytes written for the request body; implementations here return 0 until the entity has been
     * written.
     */
    long getByteCount();

    /**
     * Stub of {@link TrafficCounter} that returns {@code 0} as a byte count.
     * Useful when you have to return an instance of {@link TrafficCounter}, but you do not want to measure any HTTP traffic.
     * The byte count is always {@code 0}.
     */
    TrafficCounter EMPTY = () -> 0;
}
