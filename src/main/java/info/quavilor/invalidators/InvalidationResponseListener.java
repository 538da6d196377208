package info.quavilor.invalidators;

import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;

/**
 * Listener to await responses from a purge request.
 */
public class InvalidationResponseListener extends BufferingResponseListener {
    private final CompletableFuture<Void> sendFuture;

    /**
     * Each listener completes exactly one future, which is handed in by the invalidator that sends
     * the request.
     */
    InvalidationResponseListener(CompletableFuture<Void> sendFuture) {
        this.sendFuture = sendFuture;
    }

    /**
     * Completes the given send future if the response code was 200.
     * Otherwise an exception is set with the response reason and the buffered content.
     *
     * {@inheritDoc}
     */
    @Override
    public void onComplete(Result result) {
        // A request that ended without a usable response fails the future with the original cause.
        if (result.isFailed()) {
            sendFuture.completeExceptionally(result.getFailure());
        } else if (result.getResponse().getStatus() != 200) {
            sendFuture.completeExceptionally(new Exception(result.getResponse().getReason() + ": \n" + getContentAsString()));
        } else {
            sendFuture.complete(null);
        }
    }
}
