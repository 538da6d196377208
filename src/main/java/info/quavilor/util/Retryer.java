/*
 * Runs an asynchronous task and, each time it fails, sleeps and starts it again with a delay in
 * seconds that doubles each time. It gives up once the next delay would pass 2^13 seconds.
 */
package info.quavilor.util;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Retryer {

    private static final int MAX_RETRIES = 13;
    private static final int BACKOFF_FACTOR = 2;

    private static final Logger LOG = LoggerFactory.getLogger(Retryer.class);

    public static void callWithBackoff(int backoff, Supplier<CompletableFuture<Void>> cb) {

        cb.get().exceptionally(e -> {

            // Starting from 0, the delays run 1, 2, 4, up to 8192 seconds, which is 14 retries. At
            // 16384 the log2 value is 14, which is above MAX_RETRIES, so the retries stop and the
            // failure is only logged.
            int newBackoff = backoff == 0 ? 1 : backoff *  BACKOFF_FACTOR;
            if (Math.log( newBackoff) / Math.log( BACKOFF_FACTOR) > MAX_RETRIES) {
                LOG.warn(
                        "Maximum retries ({}) reached. Stopping execution.",
                        MAX_RETRIES, e
                );
                return null;
            }
            LOG.warn("Execution failed. Retrying in {}sec", newBackoff, e);
            try {
                // The sleep blocks whichever thread runs this handler, and the retry is then
                // started from that same thread.
                Thread.sleep(newBackoff * 1000);
            } catch (InterruptedException ie) {
                throw new RuntimeException(ie);
            }
            callWithBackoff(newBackoff, cb);
            return null;
        });
    }
}
