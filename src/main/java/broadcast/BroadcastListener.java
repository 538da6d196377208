/*
 * Callback that receives each message published to a registered channel.
 */
package broadcast;

import java.util.concurrent.CompletableFuture;

public interface BroadcastListener {
    CompletableFuture<Void> onMessage(BroadcastMessage message);
}
