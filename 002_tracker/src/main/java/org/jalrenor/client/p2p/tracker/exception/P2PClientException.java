package org.jalrenor.client.p2p.tracker.exception;

import java.io.IOException;

import org.apache.http.StatusLine;

/**
 * The tracker answered a request with an unexpected status.
 */
public class P2PClientException extends IOException {

    public P2PClientException(StatusLine statusLine) {
        super("P2P tracker request failed: " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
    }
}
