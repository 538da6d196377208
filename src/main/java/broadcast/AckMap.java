package broadcast;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Stores acknowledgements asynchronously, until timeout. Checks for missing
 * acknowledgements.
 */
public class AckMap {

    private final RedisCoordinator coordinator;

    /**
     * True only for the "everysec" AOF mode; every future then also waits for a persistence ping
     * scheduled on exec, besides the acks.
     */
    private final boolean pingRequired;

    /**
     * Keyed by message id. An entry leaves the map when its future completes or when discard() is
     * called.
     */
    private final ConcurrentHashMap<String, AckFuture> acks = new ConcurrentHashMap<>();

    private final ScheduledExecutorService exec;

    /**
     * @param redisCoordinator Redis broadcast coordinator (non-null)
     * @param aofMode          append-only-file mode of the redis server (one of
     *                         'no', 'everysec' or 'always')
     */
    public AckMap(RedisCoordinator redisCoordinator, String aofMode) {
        this.coordinator = redisCoordinator;
        // aofMode must be non-null. "no" and "always" make futures depend on acknowledgements
        // alone.
        this.pingRequired = aofMode.equals("everysec");
        if (pingRequired) {
            exec = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
        } else {
            // Stays null when no ping is needed; waitFor only touches exec under pingRequired.
            exec = null;
        }
    }

    /**
     * Returns all futures older than timeoutInMillis that still wait for
     * acknowledgements.
     * 
     * @param timeoutInMillis timeout in milliseconds (positive)
     * @return the unacknowledged futures
     */
    public Set<AckFuture> getUnacknowledgedFutures(long timeoutInMillis) {
        // Age is measured from creation, so with timeout 500 a future created at t is reported
        // from t+500ms on. Futures with no remaining ackers are left out, even if they still wait
        // for the ping.
        return acks.values().stream().filter(f -> Instant.now().isAfter(f.getCreation().plusMillis(timeoutInMillis)))
                .filter(f -> f.getRemainingAcks() > 0).collect(Collectors.toSet());
    }

    /**
     * Consumes: The ack of the given node.
     * 
     * @param node node (non-null)
     */
    public void removeNode(String node) {
        // Counts a departed node as having acknowledged every pending message, which may complete
        // those futures.
        acks.values().forEach(f -> f.ack(node));
    }

    /**
     * Consumes: The acknowledgement from the node (if an unexpired record exists)
     * 
     * @param id     message id
     * @param sender sender (non-null)
     */
    public void ack(String id, String sender) {
        AckFuture ackFuture = acks.get(id);
        if (ackFuture != null) {
            ackFuture.ack(sender);
        }
    }

    public Collection<AckFuture> getUnacked() {
        // Live view of the map; entries vanish as their futures complete.
        return acks.values();
    }

    public boolean isEmpty() {
        return acks.isEmpty();
    }

    /**
     * Creates a future that completes once all given nodes have acknowledged the
     * message and, if required, the persistence ping has been received.
     * 
     * @param key       broadcast channel (non-null)
     * @param id        message tracking id (non-null)
     * @param ackers    nodes to wait for the acknowledgement (nullable)
     * @param msgString value the future completes with
     * @return the acknowledgement future
     */
    public AckFuture waitFor(String key, String id, Set<String> ackers, String msgString) {
        AckFuture future = new AckFuture(key, id, ackers, msgString, pingRequired);
        // A future with no ackers and no ping to wait for completes in its constructor and is
        // never stored.
        if (!future.isDone()) {
            acks.put(id, future);
            // If the future completes before this callback is attached, the callback runs at once
            // in this thread.
            future.thenAccept(v -> {
                acks.remove(future.getId());
            });
        }
        if (pingRequired) {
            // Runs one second later on the single scheduler thread and loops until ping() returns
            // true. Pings for later futures wait until this one has finished.
            exec.schedule(() -> {
                while (!coordinator.ping()) {
                } // Retry until the ping response has been received
                future.pingReceived();
            }, 1, TimeUnit.SECONDS);
        }
        return future;
    }

    /**
     * Consumes: the id.
     * 
     * @param id message id to delete
     */
    public void discard(String id) {
        acks.remove(id);
    }

    public boolean contains(AckFuture af) {
        return acks.get(af.getId()) != null;
    }

    /**
     * Completes with value once the ackers set is empty and the ping flag is set, whichever
     * happens last.
     */
    public static class AckFuture extends CompletableFuture<String> {

        private final String value;
        private final String id;
        private final String key;
        private final Instant creation;
        private final int initialAckers;
        /**
         * Preset to true when no ping is required, so completion then depends on acks alone.
         */
        private final AtomicBoolean pingReceived = new AtomicBoolean(false);
        private final Set<String> ackers;

        /**
         * Only stored here; it plays no part in completion.
         */
        private volatile boolean activated = false;

        public AckFuture(String key, String id, Set<String> ackers, String value, boolean pingRequired) {
            this.id = id;
            this.creation = Instant.now();
            this.value = value;
            this.key = key;
            if (!pingRequired) {
                pingReceived.set(true);
            }
            if (ackers == null) {
                // A null ackers set means there is no node to wait for.
                this.ackers = Collections.emptySet();
                this.initialAckers = 0;
            } else {
                // Copied into a concurrent set, so ack() and removeNode() can remove from any
                // thread without touching the caller's set. initialAckers keeps the original
                // count, while getRemainingAcks() shrinks.
                this.ackers = new ConcurrentSkipListSet<>(ackers);
                this.initialAckers = ackers.size();
            }
            if (canComplete()) {
                this.complete(value);
            }
        }

        /**
         * Sets the ping flag without a ping, completing the future if all acks are already in.
         */
        public void withoutPersistence() {
            pingReceived();
        }

        private void ack(String sender) {
            // Removing an unknown or already removed sender is a no-op, but completion is still
            // re-checked.
            ackers.remove(sender);
            if (canComplete()) {
                this.complete(value);
            }
        }

        private void pingReceived() {
            pingReceived.set(true);
            if (canComplete()) {
                this.complete(value);
            }
        }

        private boolean canComplete() {
            // The isDone() check keeps complete() from being attempted again after completion.
            return ackers.isEmpty() && pingReceived.get() && !isDone();
        }

        public String getValue() {
            return value;
        }

        public int getRemainingAcks() {
            return ackers.size();
        }

        public String getKey() {
            return key;
        }

        public boolean isPingReceived() {
            return pingReceived.get();
        }

        public String getId() {
            return id;
        }

        public boolean isActivated() {
            return activated;
        }

        public void activate() {
            this.activated = true;
        }

        public Set<String> getAckers() {
            return ackers;
        }

        public Instant getCreation() {
            return creation;
        }

        public int getInitialAckers() {
            return initialAckers;
        }

    }

}
