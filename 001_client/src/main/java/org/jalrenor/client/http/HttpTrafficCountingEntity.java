package org.jalrenor.client.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps an {@link HttpEntity} object and measures the bytes transferred using the {@link CountingOutputStream} of Apache Commons IO.
 */
public class HttpTrafficCountingEntity extends HttpEntityWrapper implements TrafficCounter {
    private static final Logger log = LoggerFactory.getLogger(HttpTrafficCountingEntity.class);
    /**
     * Holds the stream from the latest writeTo call. AtomicReference lets a reader on another
     * thread see the most recent stream.
     */
    private final AtomicReference<CountingOutputStream> streamReference = new AtomicReference<>();

    private HttpTrafficCountingEntity(HttpEntity wrappedEntity) {
        super(wrappedEntity);
    }

    /**
     * The traffic counter of the stream that writes to the connection. 0 is returned if this entity has not been written yet.
     *
     * @return The number of bytes which have passed through this stream.
     */
    @Override
    public long getByteCount() {
        CountingOutputStream stream = streamReference.get();
        // Null until writeTo has been called at least once.
        if (stream == null) {
            log.warn("Stream is null. 0 as a byte count will be returned.");
            return 0;
        }
        return stream.getByteCount();
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // Always wrapping the new stream cause there might be a retry in-place
        CountingOutputStream stream = new CountingOutputStream(outStream);
        // Replacing the stream on each write means a retried write restarts the count:
        // getByteCount reports the last attempt only, not the sum of attempts.
        streamReference.set(stream);
        super.writeTo(stream);
    }

    /**
     * Responsible for creating {@link TrafficCounter} from the input's {@link HttpEntityEnclosingRequest}
     *
     * @param request the input {@link HttpEntityEnclosingRequest} object
     * @return the output {@link TrafficCounter} object
     */
    public static TrafficCounter createTrafficCounter(HttpEntityEnclosingRequest request) {
        TrafficCounter trafficCounter = TrafficCounter.EMPTY;
        HttpEntity entity = request.getEntity();
        // A request without an entity is left unchanged and gets the shared EMPTY counter, which
        // always reports 0.
        if (entity != null) {
            HttpTrafficCountingEntity wrapper = new HttpTrafficCountingEntity(entity);
            trafficCounter = wrapper;
            // The wrapper must replace the entity before execution; otherwise the original entity
            // is written and the count stays 0.
            request.setEntity(wrapper);
        }
        return trafficCounter;
    }
}
