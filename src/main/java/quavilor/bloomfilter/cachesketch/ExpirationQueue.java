/*
 * Declares a queue of items that expire after a TTL; ExpirableItem pairs an item with its absolute
 * expiry in epoch milliseconds so a DelayQueue can order and release it.
 */
package quavilor.bloomfilter.cachesketch;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Items that expire after a TTL.
 */
public interface ExpirationQueue<T> {

    void addTTL(T item, long ttl, TimeUnit unit);

    class ExpirableItem<T> implements Delayed {
        private final T item;
        private final long expiresAt;

        /**
         * @param expiresAt epoch milliseconds
         */
        public ExpirableItem(T item, long expiresAt) {
            this.item = item;
            this.expiresAt = expiresAt;
        }

        public T getItem() {
            return item;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Recomputed from the clock on each call, so it becomes zero or negative once the
            // expiry is reached.
            return unit.convert(expiresAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            // Orders by remaining delay, earliest expiry first.
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
        }
    }
}
