package broadcast;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Interface abstraction of Redis and Memory Coordinator
 */
public interface Coordinator {

    /**
     * close() delegates to release(), so try-with-resources frees the mutex.
     */
    interface Mutex extends Closeable {
        /**
         * Releases this mutex.
         */
        void release();

        /**
         * True, if this mutex has already been released.
         * 
         * @return true if released
         */
        boolean isReleased();

        /**
         * Atomically renews the duration of the mutex.
         * 
         * @param time time in milliseconds (non-negative)
         * @return true if renewal succeeded
         */
        boolean renew(long time);

        default void close() throws IOException {
            try {
                release();
            } catch (RuntimeException e) {
                // Runtime failures of release() reach try-with-resources callers as an IOException
                // with the original cause.
                throw new IOException(e);
            }
        }
    }

    /**
     * MemoryCoordinator calls swap again whenever the stored value changed in the meantime, so one
     * swap may invoke it several times.
     */
    public interface Swapper<V, T extends Exception> {
        /**
         * Swaps a value, during atomic swap.
         * 
         * @param currentValue value to swap (nullable)
         * @return new value (nullable)
         * @throws T
         */
        V swap(V currentValue) throws T;
    }

    /**
     * MemoryCoordinator passes failures thrown by listeners to this handler and only logs them
     * when no handler is set.
     */
    void onFailure(Consumer<Throwable> handler);

    void onError(Runnable handler);

    <T extends Exception> String swap(String key, Swapper<String, T> swapper) throws T;

    /**
     * Does an atomic swap and publishes the current value.
     * 
     * @param <T>
     * 
     * @param key     key registered with register() or register(pattern)
     * @param swapper function for swapping a value
     * @return future of the publishing process
     * @throws T
     */
    <T extends Exception> CompletableFuture<String> swapAndPublish(String key, Swapper<String, T> swapper) throws T;

    /**
     * Get a value for a key, which is stored in the broadcast system.
     * 
     * @param key key to access the value (nullable)
     * @return null if key does not exist or no key was provided
     */
    String get(String key);

    default List<String> getAll(String... keys) {
        // The result list keeps the order of the keys, with null for each missing key.
        return getAll(Stream.of(keys).collect(Collectors.toList()));
    }

    List<String> getAll(List<String> keys);

    Map<String, String> getAll(Pattern key);

    Set<String> getKeys(Pattern key);

    /**
     * Publishes a non-null message to a broadcast channel. A future to wait for the
     * end of the publishing process is returned. The completion result is the
     * process value.
     *
     * @param key   non-null broadcast channel
     * @param value non-null message
     * @return future of the publishing process
     */
    CompletableFuture<String> publish(String key, String value);

    /**
     * Registers a new listener. All messages published to the given broadcast
     * channel are sent to the listener. Must be called before start().
     * 
     * @throws IllegalStateException may be thrown if start() has already been
     *                               called.
     */
    void register(String key, BroadcastListener listener);

    default void registerSync(String key, SynchronousBroadcastListener l) {
        // Returning null marks delivery as finished at once. An exception from l is thrown
        // synchronously into the publisher; MemoryCoordinator hands it to the failure handler.
        register(key, msg -> {
            l.onMessage(msg);
            return null;
        });
    }

    /**
     * Registration for channels with a matching key. Must be called before
     * start().
     *
     * @param key pattern for the reception
     * @param l   non-null listener
     * @throws IllegalStateException may be thrown if start() has already been
     *                               called.
     */
    void register(Pattern key, BroadcastListener l);

    default void registerSync(Pattern key, SynchronousBroadcastListener l) {
        register(key, msg -> {
            l.onMessage(msg);
            return null;
        });
    }

    /**
     * Duration is in milliseconds. MemoryCoordinator returns null while an unexpired holder
     * exists.
     */
    Mutex acquireMutex(String key, long duration);

    /**
     * Broadcast will not work before start is called.
     */
    void start();

    /**
     * @return true if RedisBroadcast instance is started.
     */
    boolean isStarted();

    /**
     * Pauses the processing of new messages. Messages that are currently in
     * processing will still be finished.
     */
    void stop();

    /**
     * Completely stop the connection to Redis (whether established or not).
     * The instance will not be eligible for reuse.
     */
    void terminate();

    /**
     * Returns the active subscription count for a given simple key.
     *
     * @param key a non-null simple key
     *
     * @return the amount of subscriptions
     */
    int getActiveSubscriptionsCount(String key);

    /**
     * Returns the active subscription count for a given matching-pattern.
     *
     * @param key a non-null matching-pattern
     *
     * @return the amount of subscriptions
     */
    int getActiveSubscriptionsCount(Pattern key);

    /**
     * Starts the publish process, allowing to continue some work while the publish
     * process is done.
     *
     * @param key     non-null broadcast channel
     * @param message non-null message
     * @return A future of the publishing future
     */
    default CompletableFuture<CompletableFuture<String>> publishAsync(String key, String message) {
        // Runs in the common ForkJoinPool. The outer future completes once publish() has returned,
        // and the inner one once delivery is finished. A throwing publish() fails the outer
        // future.
        return CompletableFuture.supplyAsync(() -> publish(key, message));
    }

    /**
     * Starts the swap and publish process, allowing to continue some work while the
     * process is done.
     *
     * @param <T>     Exception, that the provided swapper may cause
     * @param key     non-null broadcast channel
     * @param swapper swapper for the underlying value
     * @return A future of the publishing future
     */
    default <T extends Exception> CompletableFuture<CompletableFuture<String>> swapAndPublishAsync(String key,
            Swapper<String, T> swapper) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return swapAndPublish(key, swapper);
            } catch (Exception e) {
                // A supplier cannot throw checked exceptions, so the swapper's exception is
                // wrapped, and the outer future fails with it as the cause.
                throw new CompletionException(e);
            }
        });
    }
}
