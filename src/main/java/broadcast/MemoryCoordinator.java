/*
 * Runs the coordinator inside one process: values live in a concurrent map, which is optionally
 * loaded from and rewritten to a JSON file; listeners are kept per exact key and per pattern; and
 * mutexes are kept per key with an expiry time. The started flag splits the lifecycle: listeners
 * may be registered only while it is false, and swaps, publishes and mutex acquisition need it to
 * be true. Publishing calls the matching listeners on the caller's thread and returns a future
 * that joins their futures. Listener failures, whether thrown or asynchronous, go to the failure
 * handler instead of failing the publish.
 */
package broadcast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryCoordinator implements Coordinator {

    private final static Logger LOG = LoggerFactory.getLogger(MemoryCoordinator.class);
    /**
     * A publish whose listeners take longer than this many milliseconds is logged with its
     * whole-second duration, so 25300 ms is logged as 25.
     */
    private static final int MIN_LOG_TIME = 20000;
    /**
     * Only the path constructor sets this, and persist() runs only when persistTo is non-null, so
     * the no-argument constructor never needs it.
     */
    private Gson gson;

    private String persistTo;
    private Map<String, Set<BroadcastListener>> listeners = new ConcurrentHashMap<>();
    private Map<Pattern, Set<BroadcastListener>> patternListeners = new ConcurrentHashMap<>();

    private Map<String, String> kvStore = new ConcurrentHashMap<>();
    private Map<String, MemoryMutex> mutexes = new ConcurrentHashMap<>();

    private volatile boolean started = false;
    private volatile Consumer<Throwable> handler;
    private Runnable onError;

    public MemoryCoordinator() {
    }

    /**
     * A null path gives the same in-memory behaviour as the no-argument constructor; with a path,
     * an existing file is loaded right away and an unreadable one makes the constructor throw.
     */
    public MemoryCoordinator(String persistTo) {
        this.persistTo = persistTo;
        this.gson = new Gson();
        if (persistTo != null) {
            loadFromFile();
        }
    }

    public boolean isPersistent() {
        return persistTo != null;
    }

    @Override
    public void onFailure(Consumer<Throwable> handler) {
        this.handler = handler;
    }

    @Override
    public void onError(Runnable handler) {
        this.onError = handler;
    }

    @Override
    public <T extends Exception> String swap(String key, Swapper<String, T> swapper) throws T {
        Objects.requireNonNull(key);
        failIfNotStarted();

        // Optimistic loop: the swapper runs outside any lock, so under contention it may be called
        // several times and should not depend on being called once. An exception from the swapper
        // leaves the store unchanged.
        String newVal;
        boolean success;
        do {
            String oldVal = kvStore.get(key);
            String val = swapper.swap(oldVal);
            // The new value is installed only if the key still holds the value the swapper saw. If
            // the old value is "1", the swapper returns "2" and another thread has meanwhile
            // written "5", compute keeps "5", the check fails and the loop retries with "5". A
            // null result removes the key, and the check then passes.
            newVal = kvStore.compute(key, (k, v) -> Objects.equals(oldVal, v) ? val : v);
            success = Objects.equals(val, newVal);
        } while (!success);

        if (persistTo != null) {
            // The whole store is rewritten after every successful swap.
            persist();
        }
        return newVal;
    }

    @Override
    public <T extends Exception> CompletableFuture<String> swapAndPublish(String key, Swapper<String, T> swapper)
            throws T {
        String newVal = swap(key, swapper);
        return publish(key, newVal);
    }

    private void loadFromFile() {
        Path path = Paths.get(persistTo);
        if (Files.exists(path)) {
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // The concrete ConcurrentHashMap type keeps the loaded store safe for concurrent
                // access; a null result, as for an empty file, keeps the existing empty store.
                Map<String, String> loadedKvStore = gson.fromJson(reader,
                        new TypeToken<ConcurrentHashMap<String, String>>() {
                        }.getType());
                if (loadedKvStore != null) {
                    kvStore = loadedKvStore;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Synchronized so that concurrent swaps do not write the file at the same time.
     */
    private synchronized void persist() {
        Path path = Paths.get(persistTo);
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            gson.toJson(kvStore, writer);
        } catch (IOException e) {
            throw new RuntimeException("Invalid file path.", e);
        }
    }

    @Override
    public String get(String key) {
        return kvStore.get(key);
    }

    @Override
    public List<String> getAll(List<String> keys) {
        // Keeps the order of the requested keys and puts null where a key is missing.
        return keys.stream().map(kvStore::get).collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getAll(Pattern key) {
        // matches() must cover the whole key: pattern "a.*" selects "abc", but "b" does not select
        // "abc".
        return kvStore.entrySet().stream().filter(e -> key.matcher(e.getKey()).matches())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public Set<String> getKeys(Pattern key) {
        return kvStore.keySet().stream().filter(k -> key.matcher(k).matches()).collect(Collectors.toSet());
    }

    @Override
    public CompletableFuture<String> publish(String key, String message) {
        failIfNotStarted();
        // Each publication gets a fresh random UUID as its id.
        return publish(new BroadcastMessage(key, message, UUID.randomUUID().toString()));
    }

    /**
     * Synchronized, so listener dispatch for different messages never overlaps, even though the
     * listeners' returned futures may finish later.
     */
    public synchronized CompletableFuture<String> publish(BroadcastMessage msg) {
        if (!isStarted()) {
            throw new RuntimeException("Messages may only be published, once start() has been called.");
        }
        long publishStart = System.currentTimeMillis();

        CompletableFuture<Void> allOf = CompletableFuture
                .allOf(Stream.concat(getMatchingListeners(msg.getKey()).stream(), listeners.getOrDefault(msg.getKey(), Collections.emptySet()).stream())
                        .map(listener -> {
                            try {
                                CompletableFuture<Void> listenerFuture = listener.onMessage(msg);
                                // Synchronous listeners adapted by registerSync return null, which
                                // counts as already done.
                                if (listenerFuture == null) {
                                    return CompletableFuture.completedFuture(null);
                                }
                                // Asynchronous failures are handled and replaced by null, so the
                                // joined future never fails because of a listener.
                                return listenerFuture.exceptionally(e -> {
                                    handleFailure(e);
                                    return null;
                                });
                            } catch (Throwable t) {
                                // A listener that throws synchronously is reported and treated as
                                // finished, so the remaining listeners still run.
                                handleFailure(t);
                            }
                            return CompletableFuture.completedFuture(null);
                        }).toArray(CompletableFuture<?>[]::new));

        // With no matching listeners, allOf gets an empty array and completes at once, so the
        // message string is available immediately.
        return allOf.thenApply(x -> {
            long runTime = System.currentTimeMillis() - publishStart;
            if (runTime > MIN_LOG_TIME) {
                LOG.info("Publish {} took {}seconds: {}", msg.getKey(), runTime / 1000, msg.getMessage());
            }
            // message string
            return msg.getMessage();
        });
    }

    @Override
    public void register(String key, BroadcastListener l) {
        failIfStarted();
        getListeners(key).add(l);
    }

    private void failIfStarted() {
        if (isStarted()) {
            throw new IllegalStateException("start() was already called.");
        }
    }

    private void failIfNotStarted() {
        if (!isStarted()) {
            throw new IllegalStateException("RedisBroadcast has not been started, yet.");
        }
    }

    @Override
    public void register(Pattern key, BroadcastListener l) {
        failIfStarted();
        getPatternListeners(key).add(l);
    }

    @Override
    public void start() {
        // Only flips the flag; stop() clears it again, after which registration is allowed once
        // more.
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void terminate() {
        // Clears the in-memory values and all listeners but leaves the mutexes and the persistence
        // file untouched.
        kvStore.clear();
        listeners.clear();
        patternListeners.clear();
        stop();
    }

    @Override
    public int getActiveSubscriptionsCount(String key) {
        return listeners.getOrDefault(key, Collections.emptySet()).size();
    }

    @Override
    public int getActiveSubscriptionsCount(Pattern key) {
        // Pattern does not override equals, so only the same Pattern instance that was registered
        // is counted.
        return patternListeners.getOrDefault(key, Collections.emptySet()).size();
    }

    public Set<BroadcastListener> getMatchingListeners(String key) {
        // A HashSet removes duplicates, so a listener registered under several matching patterns
        // is called once for those patterns.
        Set<BroadcastListener> result = new HashSet<>();
        patternListeners.forEach((pattern, set) -> {
            if (pattern.matcher(key).matches()) {
                result.addAll(set);
            }
        });
        return result;
    }

    @Override
    public MemoryMutex acquireMutex(String key, long duration) {
        Objects.requireNonNull(key);
        if (duration < 0) {
            throw new IllegalArgumentException("timeout is less than 0.");
        }
        failIfNotStarted();
        MemoryMutex mutex = new MemoryMutex(key, duration);
        // Atomically takes the key when it is free or its holder has expired; otherwise the
        // current holder stays and the caller gets null. A duration of 0 gives a mutex that counts
        // as expired as soon as the clock moves past its creation instant.
        MemoryMutex holder = mutexes.compute(key, (k, v) -> (v == null || v.isExpired()) ? mutex : v);
        if (holder == mutex) {
            return mutex;
        }
        return null;
    }

    public Set<BroadcastListener> getListeners(String key) {
        return getListeners(key, listeners);
    }

    public Set<BroadcastListener> getPatternListeners(Pattern key) {
        return getListeners(key, patternListeners);
    }

    private <T> Set<BroadcastListener> getListeners(T key, Map<T, Set<BroadcastListener>> map) {
        Set<BroadcastListener> value = map.get(key);
        if (value == null) {
            // If another thread inserts a set first, putIfAbsent returns that set, so every caller
            // adds to the same set.
            value = Collections.newSetFromMap(new ConcurrentHashMap<>());
            Set<BroadcastListener> newValue = map.putIfAbsent(key, value);
            if (newValue != null) {
                return newValue;
            }
        }
        return value;
    }

    public Set<String> getKeys() {
        // A live view of the map's keys, not a snapshot.
        return listeners.keySet();
    }

    public Set<String> getPatternKeys() {
        return patternListeners.keySet().stream().map(Pattern::toString).collect(Collectors.toSet());
    }

    public boolean hasListeners() {
        return !listeners.isEmpty() || !patternListeners.isEmpty();
    }

    /**
     * If the handler itself throws, its exception is attached as suppressed to the original
     * failure, which is then logged.
     */
    public void handleFailure(Throwable e) {
        try {
            if (handler != null) {
                handler.accept(e);
            } else {
                LOG.warn("Unhandled listener failure:", e);
            }
        } catch (Exception ex) {
            e.addSuppressed(ex);
            LOG.warn("Unhandled exception while handling a listener:", e);
        }
    }

    private class MemoryMutex implements Mutex {

        private String key;
        private Instant expires;

        public MemoryMutex(String key, long duration) {
            this.key = key;
            this.expires = Instant.now().plusMillis(duration);
        }

        public boolean isExpired() {
            // Strictly before now, so a mutex is still held at its exact expiry instant.
            return expires.isBefore(Instant.now());
        }

        @Override
        public boolean isReleased() {
            // Counts as released once it has expired or once another mutex, or none, is stored
            // under its key.
            return this.isExpired() || mutexes.get(key) != this;
        }

        @Override
        public void release() {
            // Removes the entry only while it still maps to this mutex, so a late release cannot
            // drop a newer holder.
            mutexes.remove(key, this);
        }

        @Override
        public boolean renew(long duration) {
            // Ownership is checked and the expiry extended inside compute, so the renewal is
            // atomic with respect to acquire and release. An expired mutex that nobody has
            // replaced yet can still be renewed.
            return mutexes.compute(key, (k, v) -> {
                if (v == this) {
                    this.expires = Instant.now().plusMillis(duration);
                }
                return v;
            }) == this;
        }

    }
}
