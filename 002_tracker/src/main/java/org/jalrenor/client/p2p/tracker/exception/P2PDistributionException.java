package org.jalrenor.client.p2p.tracker.exception;

import org.apache.http.StatusLine;

/**
 * The tracker did not accept a distribution.
 */
public class P2PDistributionException extends P2PClientException {

    public P2PDistributionException(StatusLine statusLine) {
        super(statusLine);
    }
}
