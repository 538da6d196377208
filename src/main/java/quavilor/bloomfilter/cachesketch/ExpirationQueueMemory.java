/*
 * Runs a handler on each item once its TTL passes: addTTL puts the item with its expiry into a
 * DelayQueue and ensures the single worker thread exists, and that thread takes due items and
 * passes them to the handler.
 */
package quavilor.bloomfilter.cachesketch;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each item to the handler once its TTL has passed, on a daemon thread started with the first item.
 */
public class ExpirationQueueMemory<T> implements ExpirationQueue<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ExpirationQueueMemory.class);
    private final DelayQueue<ExpirableItem<T>> queue = new DelayQueue<>();
    private final Consumer<ExpirableItem<T>> onExpire;
    private Thread worker;

    public ExpirationQueueMemory(Consumer<ExpirableItem<T>> onExpire) {
        this.onExpire = onExpire;
    }

    @Override
    public void addTTL(T item, long ttl, TimeUnit unit) {
        queue.add(new ExpirableItem<>(item, System.currentTimeMillis() + unit.toMillis(ttl)));
        startWorker();
    }

    /**
     * Synchronized so concurrent first calls start only one worker.
     */
    private synchronized void startWorker() {
        if (worker != null) {
            return;
        }
        worker = new Thread(() -> {
            while (true) {
                ExpirableItem<T> item;
                try {
                    // Blocks until the head item's delay is zero or less; a non-positive TTL makes
                    // an item due at once.
                    item = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    onExpire.accept(item);
                } catch (RuntimeException e) {
                    // A failing handler is logged and the loop goes on to later items.
                    LOG.error("Expiration handler failed.", e);
                }
            }
        }, "ExpirationQueue");
        // A daemon thread does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }
}
