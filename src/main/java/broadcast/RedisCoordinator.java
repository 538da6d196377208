/*
 * Coordinates shared values, messages and mutexes among several processes through a Redis server,
 * while a MemoryCoordinator keeps the local listener registrations, the started flag and the
 * failure handler, and a PubSubThread receives the channel notifications. Writes and publishes use
 * WATCH plus a MULTI/EXEC transaction and retry whenever a watched key changed. Each message is
 * pushed into the inbox list of every listening machine and announced on the pub/sub channel, and
 * an AckMap future tracks which machines still have to acknowledge it. Listeners must be
 * registered before start(). A failure timestamp drives the disconnect and reconnect callbacks,
 * and enableAutoTermination adds periodic tasks that republish unacknowledged keys and remove
 * silent nodes.
 */
package broadcast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisCoordinator implements Coordinator {
    private static final Logger LOG = LoggerFactory.getLogger(RedisCoordinator.class);

    private final RedisPool redisPool;
    private final MemoryCoordinator memoryBroadcast;
    private final RedisKeys keys;
    private final int port;
    private final String host;
    private final PubSubThread pubsub;
    private final AckMap ackMap;
    private final String machineId;
    /**
     * Epoch milliseconds of the first failure seen since the connection was last healthy; 0 means
     * connected, which is exactly what isConnected() tests.
     */
    private volatile long connectionFailed;
    /**
     * Callbacks default to no-ops so they can be run without null checks; volatile because they
     * are set by callers and read from scheduler threads.
     */
    private volatile Runnable onError = () -> {};
    private volatile Runnable onReconnected = () -> {};
    private volatile Runnable onDisconnected = () -> {};
    /**
     * Milliseconds of continuous failure before disconnect() fires; until enableAutoTermination
     * sets it, Integer.MAX_VALUE ms (about 24.8 days) keeps the timeout from being reached in
     * practice.
     */
    private volatile long killTimeout = Integer.MAX_VALUE;
    private volatile boolean terminated;

    /**
     * Connects to localhost:6379 with 50 pooled connections and no instance prefix, taking the
     * machine id from MachineId::IP.
     */
    public RedisCoordinator() {
        this("localhost", 6379, 50, "", MachineId::IP);
    }

    /**
     * Create an redis coordinator.
     *
     * @param host      The hostname of the redis server
     * @param port      The port of the redis server.
     * @param instanceName   Allows to separate multiple instances of redis on the same server.
     */
    public RedisCoordinator(String host, int port, int redisConnections, String instanceName, MachineId machineId) throws JedisConnectionException {
        this.host = host;
        this.port = port;
        // Resolved once; this id is the suffix of this node's inbox and the member it adds to
        // listener sets.
        this.machineId = machineId.get();
        this.keys = new RedisKeys(instanceName);
        this.memoryBroadcast = new MemoryCoordinator();

        redisPool = new RedisPool(host, port, redisConnections);
        // The pub/sub thread is only created here; start() is what starts it.
        pubsub = new PubSubThread(this);

        String currentFsync;
        try (Jedis jedis = redisPool.getResource()) {
            // CONFIG GET answers with a name/value list, so index 1 below is the setting's value.
            List<String> appendOnly = jedis.configGet("appendonly");
            List<String> appendFsync = jedis.configGet("appendfsync");
            String aof = appendOnly.get(1);
            String fsync = appendFsync.get(1);
            // Turning off either append-only or fsync is reported as "no"; the resulting mode is
            // handed to the AckMap.
            if (aof.equals("no") || fsync.equals("no")) {
                fsync = "no";
                LOG.warn("'Appendonly' config should be set to 'yes' and 'appendfsync' to 'everysec' or 'always' in order to guarantee reliability of the coordinator.");
            }
            currentFsync = fsync;
        } catch (JedisDataException e) {
            LOG.warn("Jedis config can't be read, ensure that 'appendfsync' is set to 'always' in order to guarantee reliability of the coordinator.");
            currentFsync = "always";
        }


        ackMap = new AckMap(this, currentFsync);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void onFailure(Consumer<Throwable> handler) {
        memoryBroadcast.onFailure(handler);
    }

    @Override
    public void onError(Runnable handler) {
        onError = handler;
    }

    /**
     * Called when we were not able to talk to redis for a configurable timespan,
     * or when we detect that another coordinator has terminated this node.
     * <p>
     * Exceptions thrown by the handler are passed to the failure handler.
     *
     * @param handler A state disconnected to redis was detected
     */
    public void onDisconnected(Runnable handler) {
        this.onDisconnected = handler;
    }

    /**
     * Called when we are connected to redis again after having been removed from the active list.
     * <p>
     * This callback must ensure that all necessary steps occur so that the system operates
     * normally.
     * <p>
     * Exceptions thrown by the handler are passed to the failure handler.
     *
     * @param handler The node was restored and is back in the loop.  You must recheck that your
     *                system is working in this state.
     */
    public void onReconnected(Runnable handler) {
        this.onReconnected = handler;
    }

    /**
     * A successful PING goes through connectionHealthy(), which can run the reconnect logic; a
     * failure goes through connectionUnHealthy(), which can run the disconnect callback.
     */
    public boolean ping() {
        try {
            try (Jedis jedis = redisPool.getResource()) {
                jedis.ping();
                connectionHealthy();
                return true;
            }
        } catch (JedisConnectionException | JedisDataException e) {
            connectionUnHealthy();
            return false;
        }
    }

    /**
     * Returns false without pinging once a failure is recorded, because
     * failIfNotStartedOrConnected throws then; only a successful ping() clears the failure.
     */
    public boolean isHealthy() {
        try {
            failIfNotStartedOrConnected();
        } catch (Exception e) {
            return false;
        }
        return ping();
    }


    @Override
    public <T extends Exception> String swap(String key, Swapper<String, T> swapper) throws JedisConnectionException, T {
        Objects.requireNonNull(key);
        failIfNotStartedOrConnected();

        try (Jedis jedis = redisPool.getResource()) {
            String newVal;
            Transaction multi;

            do {
                Pipeline p = jedis.pipelined();
                p.watch(keys.value(key));
                Response<String> rOldVal = p.get(keys.value(key));
                // Sync sends WATCH and GET together so the old value is read under the watch.
                p.sync();

                String oldVal = rOldVal.get();
                newVal = swapper.swap(oldVal);

                // EXEC returns null when the watched value changed after WATCH, which makes the
                // loop read the value again and recompute.
                multi = jedis.multi();
                if (newVal == null) {
                    multi.del(keys.value(key));
                } else {
                    multi.set(keys.value(key), newVal);
                }
            } while (multi.exec() == null);

            return newVal;
        }
    }

    /*
     * Try to accomplish the following.  Abort everything as soon as we detect a collision on the key.
     *
         OLDVAL = GET key
         NEW = SWAPFUNC(OLDVAL)
         MULTI
            FOREACH listener in LISTENER: RPUSH inbox-$listener, NEW
            DEL key or SET key, NEW
            PUBLISH pubsub-x, key
         EXEC
     */
    @Override
    public <T extends Exception> AckMap.AckFuture swapAndPublish(String key, Swapper<String, T> swapper) throws JedisConnectionException, T {
        Objects.requireNonNull(key);
        failIfNotStartedOrConnected();


        try (Jedis jedis = redisPool.getResource()) {
            while (true) {
                // WATCH phase
                Pipeline p = jedis.pipelined();
                // Watching both listener sets as well means a registration made after the members
                // were read aborts EXEC, so no new listener misses the message.
                p.watch(keys.PATTERN_LISTENERS, keys.listener(key), keys.value(key));
                // This response has no value until the pipeline is synced; getMembers does that
                // sync, so the old value is read only after it.
                Response<String> rOldVal = p.get(keys.value(key));

                // Check all listeners of the key
                Set<String> members = getMembers(key, p);

                // Get the currently active value from the server an calculate the new value
                String oldVal = rOldVal.get();
                String newVal = swapper.swap(oldVal);

                // Create the transaction in which the value is changed and the new value is pushed to the other jedis
                RedisMessage msg = new RedisMessage(key, newVal, machineId);
                String msgRaw = msg.toString();

                // A fresh pipeline queues MULTI, the commands and EXEC after the WATCH; nothing is
                // sent until syncOrDiscard syncs it.
                p = jedis.pipelined();
                p.multi();
                for (String member : members) {
                    p.rpush(keys.inbox(member), msgRaw);
                }
                if (newVal == null) {
                    p.del(keys.value(key));
                } else {
                    p.set(keys.value(key), newVal);
                }

                p.publish(keys.PUBSUB_CHANNEL, key);

                Response<List<Object>> exec = p.exec();

                // The waiter is registered before the transaction is sent, so it already exists
                // when the other nodes receive the message; the members read above are the
                // machines expected to acknowledge.
                AckMap.AckFuture ack = ackMap.waitFor(msg.getKey(), msg.getId(), members, newVal);

                final List<Object> execResult = syncOrDiscard(p, exec, msg.getId());

                // Only a committed transaction activates the future, and processLostAcks checks
                // only activated ones; a null result means nothing was written, so the waiter is
                // dropped and the loop rereads members and value.
                if (execResult != null) {
                    ack.activate();
                    return ack;
                } else {
                    ackMap.discard(msg.getId());
                }
            }
        }
    }

    /**
     * Sends the queued commands and reads the EXEC result. If either throws, the waiter registered
     * for the message is dropped, so no future is left that can never be activated.
     */
    private List<Object> syncOrDiscard(Pipeline p, Response<List<Object>> exec, String messageId) {
        try {
            p.sync();
            return exec.get();
        } catch (RuntimeException e) {
            ackMap.discard(messageId);
            throw e;
        }
    }

    private Set<String> getMembers(String key, Pipeline p) {
        // Both listener sets are read in one round trip; the sync also flushes commands queued
        // earlier on the same pipeline, such as WATCH and GET.
        Response<Set<String>> rMembers = p.smembers(keys.listener(key));
        Response<Set<String>> rPmembers = p.smembers(keys.PATTERN_LISTENERS);
        p.sync();

        Set<String> members = rMembers.get();
        Set<String> pmembers = rPmembers.get();
        // Adds the machine ids of pattern entries whose regex matches the key to the returned set,
        // which is then used as the recipient list.
        members.addAll(getMatchingListeners(pmembers, key));
        return members;
    }

    @Override
    public String get(String key) throws JedisConnectionException {
        // Reads straight from Redis without the started or connected check used by the write
        // paths.
        try (Jedis jedis = redisPool.getResource()) {
            return jedis.get(keys.value(key));
        }
    }

    @Override
    public List<String> getAll(List<String> searchKeys) throws JedisConnectionException {
        // Returns early because Redis rejects MGET with no keys.
        if (searchKeys.isEmpty()) {
            return Collections.emptyList();
        }
        String[] redisKeys = searchKeys.stream().map(keys::value).toArray(String[]::new);

        try (Jedis jedis = redisPool.getResource()) {
            // MGET answers in request order, with null for each missing key.
            return jedis.mget(redisKeys);
        }
    }


    @Override
    public Map<String, String> getAll(Pattern pattern) {
        Set<String> found = getKeys(pattern);

        // retrieve all with mget on usual redis bus
        List<String> searchKeys = new ArrayList<>(found);
        // The values line up index by index with searchKeys; nulls are skipped since a key can be
        // deleted between the scan and the MGET.
        List<String> resultList = getAll(searchKeys);
        Map<String, String> result = new HashMap<>();

        for (int i = 0; i < searchKeys.size(); i++) {
            if (resultList.get(i) != null) {
                result.put(searchKeys.get(i), resultList.get(i));
            }
        }

        return result;
    }

    @Override
    public Set<String> getKeys(Pattern pattern) {
        try (Jedis jedis = redisPool.getResource()) {
            // retrive all with scan on pattern
            Set<String> found = new HashSet<>();
            // SCAN matches only the instance's value prefix, 500 keys per batch as a hint; the
            // prefix is then stripped and the Java regex must match the whole remaining key.
            ScanParams params = new ScanParams().match(keys.VALUES + "*").count(500);
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> scanResult = jedis.scan(cursor, params);
                cursor = scanResult.getStringCursor();
                // SCAN can return a key more than once, and the HashSet drops repeats.
                scanResult.getResult().stream().map(keys::key).filter(key -> pattern.matcher(key).matches()).forEach(found::add);

            } while (!cursor.equals(ScanParams.SCAN_POINTER_START));
            return found;
        }
    }

    /*
     * To accomplish the broadcast is done in a single transaction using pipelines.
     *
     * FOREACH listener in LISTENER: RPUSH inbox-$listener, NEW
     * PUBLISH pubsub-x, key
     * EXEC
     *
     */
    @Override
    public AckMap.AckFuture publish(String key, String message) throws JedisConnectionException {
        failIfNotStartedOrConnected();


        try (Jedis jedis = redisPool.getResource()) {
            // The message is built once outside the loop, so every retry reuses the same message
            // id when it registers and discards its waiter.
            RedisMessage msg = new RedisMessage(key, message, machineId);
            String msgRaw = msg.toString();

            while (true) {
                // WATCH phase
                Pipeline p = jedis.pipelined();
                // Only the listener sets are watched, since no value is written here.
                p.watch(keys.PATTERN_LISTENERS, keys.listener(key));

                Set<String> members = getMembers(key, p);

                p = jedis.pipelined();
                p.multi();
                for (String member : members) {
                    p.rpush(keys.inbox(member), msgRaw);
                }

                p.publish(keys.PUBSUB_CHANNEL, key);
                Response<List<Object>> exec = p.exec();
                AckMap.AckFuture ack = ackMap.waitFor(msg.getKey(), msg.getId(), members, message);

                final List<Object> execResult = syncOrDiscard(p, exec, msg.getId());

                if (execResult != null) {
                    ack.activate();
                    return ack;
                } else {
                    ackMap.discard(msg.getId());
                }
            }
        }


    }

    /**
     * Registration is only allowed before start(); the listener is kept locally and this machine
     * joins the key's listener set in Redis.
     */
    @Override
    public void register(String key, BroadcastListener listener) throws JedisConnectionException {
        failIfStarted();
        Objects.requireNonNull(key);

        memoryBroadcast.register(key, listener);

        try (Jedis jedis = redisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();
            registerKeyListener(pipeline, key);
            pipeline.sync();
        }
    }

    private void registerKeyListener(Pipeline jedis, String key) {
        jedis.sadd(keys.listener(key), machineId);
    }

    @Override
    public void register(Pattern key, BroadcastListener listener) throws JedisConnectionException {
        failIfStarted();
        memoryBroadcast.register(key, listener);

        try (Jedis jedis = redisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();
            registerPatternListener(pipeline, key.toString());
            pipeline.sync();
        }
    }

    private void registerPatternListener(Pipeline jedis, String keyPattern) {
        RedisMessage msg = new RedisMessage(keyPattern, machineId);
        jedis.sadd(keys.PATTERN_LISTENERS, msg.toString());
    }

    /**
     * Returns null when another holder owns the key; otherwise a mutex identified by a random
     * token.
     */
    @Override
    public Mutex acquireMutex(String mutexKey, long timeout) {
        Objects.requireNonNull(mutexKey);
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is less than 0.");
        }

        failIfNotStartedOrConnected();
        try (Jedis jedis = redisPool.getResource()) {
            mutexKey = keys.mutex(mutexKey);
            String uuid = UUID.randomUUID().toString();

            // NX sets the key only if it is absent, and PX makes it expire after timeout
            // milliseconds.
            String result = jedis.set(mutexKey, uuid, "nx", "px", timeout);
            if (result == null) {
                return null;
            }

            return new RedisMutex(redisPool, mutexKey, uuid);
        }
    }

    @Override
    public synchronized void start() throws JedisConnectionException {
        pubsub.start();
    }

    @Override
    public boolean isStarted() {
        return memoryBroadcast.isStarted();
    }

    @Override
    public synchronized void stop() throws JedisConnectionException {
        pubsub.stop();
    }

    /**
     * Order matters: the Redis cleanup of this node's inbox and registrations needs the pool, so
     * it runs before the pool is destroyed.
     */
    @Override
    public synchronized void terminate() throws JedisConnectionException {
        terminate(machineId);
        stop();
        redisPool.destroy();
        memoryBroadcast.terminate();
        terminated = true;
    }

    /**
     * Counts the machines in the key's listener set plus those with a matching pattern, so a
     * machine appearing in both is counted once.
     */
    @Override
    public int getActiveSubscriptionsCount(String key) {
        try (Jedis jedis = redisPool.getResource()) {
            Pipeline p = jedis.pipelined();

            Set<String> members = getMembers(key, p);
            p.sync();
            return members.size();
        }
    }

    @Override
    public int getActiveSubscriptionsCount(Pattern key) {
        try (Jedis jedis = redisPool.getResource()) {
            Pipeline p = jedis.pipelined();

            Set<String> members = getMembers(key.toString(), p);
            p.sync();
            return members.size();
        }
    }

    /**
     * One transaction deletes the node's inbox and removes its entries for the keys and patterns
     * registered in this process; for another node, only those entries are removed.
     */
    private void terminate(String id) {
        try (Jedis jedis = redisPool.getResource()) {
            Set<String> normalKeys = memoryBroadcast.getKeys();
            Set<String> patternKeys = memoryBroadcast.getPatternKeys();

            Transaction multi = jedis.multi();

            multi.del(keys.inbox(id));
            normalKeys.forEach(normalKey ->
                multi.srem(keys.listener(normalKey), id)
            );
            for (String k : patternKeys) {
                RedisMessage msg = new RedisMessage(k, id);
                multi.srem(keys.PATTERN_LISTENERS, msg.toString());
            }

            multi.exec();
        }
    }

    /**
     * Returns true if any of this process's registrations is missing for the id, and false when
     * nothing is registered; the responses are read only after EXEC has filled them.
     */
    public boolean wasTerminated(String id) {
        try (Jedis jedis = redisPool.getResource()) {
            Set<String> normalKeys = memoryBroadcast.getKeys();
            Set<String> patternKeys = memoryBroadcast.getPatternKeys();

            LinkedList<Response<Boolean>> responses = new LinkedList<>();

            // execute an transaction
            Transaction multi = jedis.multi();
            normalKeys.forEach(normalKey ->
                responses.add(multi.sismember(keys.listener(normalKey), id))
            );
            for (String k : patternKeys) {
                RedisMessage msg = new RedisMessage(k, id);
                responses.add(multi.sismember(keys.PATTERN_LISTENERS, msg.toString()));
            }
            multi.exec();

            // evaluate
            return responses.stream().map(Response::get).anyMatch(member -> !member);

        }
    }

    /**
     * Not started throws IllegalStateException. A recorded failure is counted again, which can
     * fire the disconnect callback, then JedisConnectionException is thrown. Otherwise
     * connectionHealthy() finds no failure to clear.
     */
    private void failIfNotStartedOrConnected() {
        if (!memoryBroadcast.isStarted()) {
            throw new IllegalStateException("RedisBroadcast has not been started, yet.");
        } else if (!isConnected()) {
            connectionUnHealthy();
            throw new JedisConnectionException("Redis PubSub Thread is not connected.");
        } else {
            connectionHealthy();
        }
    }

    /**
     * The first failure stamps the time, and later calls compare against it. With killTimeout
     * 10000 and a first failure at t=0, a call at t=10001 runs disconnect(); each later call past
     * the timeout runs it again.
     */
    protected void connectionUnHealthy() {
        long now = System.currentTimeMillis();
        long lastFailed = connectionFailed;
        if (lastFailed == 0) {
            LOG.warn("Connection to Redis unhealthy.");
            lastFailed = now;
            connectionFailed = lastFailed;
        }


        if (now - lastFailed > killTimeout) {
            disconnect();
        }
    }

    /**
     * Acts only when a failure was recorded and the pub/sub thread reports healthy. A node removed
     * by another coordinator is disconnected, cleared and re-registered; plain recovery just
     * clears the timestamp without calling onReconnected.
     */
    protected void connectionHealthy() {
        if (connectionFailed != 0 && pubsub.isHealthy()) {
            // we were disconnected before.
            // still we got a healthy connection so lets reconnect.
            try {
                boolean wasTerminated = wasTerminated(machineId);
                if (wasTerminated) {
                    disconnect();
                }
                connectionFailed = 0;
                if (wasTerminated) {
                    LOG.info("Reconnecting since we was terminated by another coordinator.");
                    reconnect();
                }
                LOG.info("Connection to Redis healthy again.");
            } catch (JedisConnectionException e) {
                connectionUnHealthy();
                throw e;
            }

        }
    }

    /**
     * Called once we haven't been able to reach redis for more than killTimeout,
     * or when we notice that another coordinator terminated this node.
     *
     * Runs the disconnect callback; its failures go to the failure handler.
     */
    private void disconnect() {
        try {
            onDisconnected.run();
        } catch (Exception e) {
            memoryBroadcast.handleFailure(e);
        }
    }

    /**
     * The local set named keys shadows the RedisKeys field; registerKeyListener still uses the
     * field. Every local key and pattern is re-added in one pipeline before the callback runs.
     */
    private void reconnect() {
        Set<String> keys = memoryBroadcast.getKeys();
        Set<String> patternKeys = memoryBroadcast.getPatternKeys();

        // reregister into listener directory
        try (Jedis jedis = redisPool.getResource()) {
            Pipeline pipelined = jedis.pipelined();
            for (String key : keys) {
                registerKeyListener(pipelined, key);
            }

            for (String patternKey : patternKeys) {
                registerPatternListener(pipelined, patternKey);
            }

            pipelined.sync();
        }

        // run callback
        try {
            onReconnected.run();
        } catch (Exception e) {
            memoryBroadcast.handleFailure(e);
        }

    }

    private boolean isConnected() {
        return connectionFailed == 0;
    }

    private void failIfStarted() {
        if (memoryBroadcast.isStarted()) {
            throw new IllegalStateException("start() was already called.");
        }
    }

    /**
     * Each entry decodes to a regex and a machine id, and String.matches requires the whole key to
     * match; an entry with pattern "user\..*" for m1 matches "user.42" but not "xuser.42".
     */
    public Set<String> getMatchingListeners(Set<String> pmembers, String key) {
        return pmembers.stream()
                .map(RedisMessage::fromString)
                .filter(m -> key.matches(m.getKey()))
                .map(BroadcastMessage::getMessage)
                .collect(Collectors.toSet());
    }

    /**
     * Dumps keys, this node's inbox and listener sets to standard output; KEYS * walks the whole
     * keyspace in one blocking command.
     */
    public void listRedis() {
        try (Jedis jedis = redisPool.getResource()) {
            System.out.println("Keys: " + jedis.keys("*"));
            String inbox = keys.inbox(machineId);
            List<String> messages = jedis.lrange(inbox, 0, -1);
            System.out.println("Inbox: " + messages);

            System.out.println("Pattern listeners: " + Arrays.toString(jedis.smembers(keys.PATTERN_LISTENERS).toArray()));

            System.out.println("Reconnect-Listeners: " + jedis.smembers(keys.listener("reconnect")));
        }
    }

    public MemoryCoordinator getMemoryCoordinator() {
        return memoryBroadcast;
    }

    protected RedisKeys getKeys() {
        return keys;
    }

    protected AckMap getAckMap() {
        return ackMap;
    }

    public String getMachineId() {
        return machineId;
    }

    protected RedisPool getRedisPool() {
        return redisPool;
    }

    public void enableAutoTermination(ScheduledExecutorService exec, long timeout, TimeUnit unit) {
        // A 20-second timeout gives killTimeout 20000 ms and a check every 5000 ms. Timeouts under
        // 4 ms give a zero period, which scheduleAtFixedRate rejects with
        // IllegalArgumentException.
        killTimeout = TimeUnit.MILLISECONDS.convert(timeout, unit);
        long checkTimeout = killTimeout / 4;
        // Starting at now means no node can be removed during the first killTimeout after
        // enabling.
        AtomicReference<Instant> lastFailure = new AtomicReference<>(Instant.now());
        exec.scheduleAtFixedRate(() -> {
            if (!ping()) {
                // this server is disconnected (from redbus point of view).
                // do NOT kill anybody
                LOG.warn("This node {} is disconnected to redis.", getMachineId());
                lastFailure.set(Instant.now());
                return;
            }

            // Futures are fetched with checkTimeout as the age limit, and acks whose message has
            // left the target inbox are recovered before anything else is judged.
            Set<AckMap.AckFuture> unacknowledgedFutures = getAckMap().getUnacknowledgedFutures(checkTimeout);
            List<AckMap.AckFuture> pendingAcknowledgements = ackLostAcks(unacknowledgedFutures);

            Set<String> noneRespondingNodes = new HashSet<>();

            for (AckMap.AckFuture future : pendingAcknowledgements) {
                if (future.getRemainingAcks() <= 0) {
                    continue;
                }

                long elapsedTime = future.getCreation().until(Instant.now(), ChronoUnit.MILLIS);
                LOG.warn("Republish key {} since future was not acknowledged within {}ms", future.getKey(), elapsedTime);

                try (
                        Jedis jedis = redisPool.getResource()
                ) {
                    // Republishing the key notice gives slow listeners another pub/sub trigger to
                    // read their inbox.
                    jedis.publish(keys.PUBSUB_CHANNEL, future.getKey());
                } catch (Exception e) {
                    LOG.warn("Republish failed with exception.", e);
                }

                // A future older than killTimeout marks its ackers as candidates for removal.
                if (elapsedTime < killTimeout) {
                    continue;
                }

                noneRespondingNodes.addAll(future.getAckers());
            }


            // evaluate.
            if (noneRespondingNodes.contains(getMachineId())) {
                LOG.warn("Prevent termination of nodes {} since this node {} seems to be disconnected.", noneRespondingNodes, getMachineId());
                lastFailure.set(Instant.now());
                return;
            }

            // kill all nodes that were not responding for more than killTimeout ms.
            if (noneRespondingNodes.isEmpty()) {
                // nothing to kill.
                return;
            }

            // we check if this server was disconnected from redis recently
            if ( Instant.now().isBefore(lastFailure.get().plus(killTimeout, ChronoUnit.MILLIS))  ) {
                // this server is recovering from a outage of redis.
                // wait a little to let the rest of the cluster to catch up.
                // do NOT kill anybody
                LOG.warn("Prevent termination of nodes {} since this node {} was disconnected within the last {}ms.", noneRespondingNodes, getMachineId(), killTimeout);
                return;
            }


            for (String node : noneRespondingNodes) {
                LOG.warn("Terminating node {} that did not respond for more than {}ms.", node, killTimeout);

                // Deletes the node's inbox and registrations, then removes the node from the ack
                // map so futures waiting on it can be recomputed.
                terminate(node);
                // recalculate
                getAckMap().removeNode(node);
            }
        }, checkTimeout, checkTimeout, TimeUnit.MILLISECONDS);

        // check pub-sub
        // TODO: We should have a keep alive pubsub message so that we can detect it
        // TODO: we should only call onError if any listeners are actually connected
        Set<String> ongoingPrev = pubsub.getOngoingMessages();
        exec.scheduleAtFixedRate(() -> {

            Set<String> ongoingNow = pubsub.getOngoingMessages();

            // After retainAll, only ids present in both samples remain; with {m1,m2} then {m2,m3},
            // m2 remains and onError runs, and the set then becomes {m2,m3} for the next round.
            ongoingPrev.retainAll(ongoingNow);
            if (!ongoingPrev.isEmpty() && isConnected()) {
                // seems like we have some kind of lock
                LOG.error("We haven't handled the message {} within the kill timeout.", ongoingPrev);
                onError.run();
            }

            ongoingPrev.addAll(ongoingNow);

        }, killTimeout, killTimeout, TimeUnit.MILLISECONDS);
    }

    public boolean isTerminated() {
        return terminated;
    }

    public boolean isPubSubHealthy() {
        return pubsub.isHealthy();
    }


    // This method checks the status of all redis messages in the ackMap()
    void processLostAcks() {
        // Snapshots the unacknowledged futures and repeats until each has either been activated
        // and checked or has left the ack map.
        if (getAckMap().isEmpty()) {
            return;
        }
        Set<AckMap.AckFuture> todo = new HashSet<>(getAckMap().getUnacked());
        while(!todo.isEmpty()) {
            // remove all acked entries
            todo.removeIf(af -> !getAckMap().contains(af));

            // only deal with those elements that where not just sent.
            Set<AckMap.AckFuture> test = todo.stream().filter(AckMap.AckFuture::isActivated).collect(Collectors.toSet());
            
            // remove all ackked in next iteration
            ackLostAcks(test);
            todo.removeAll(test);
        }
    }

    /**
     * A message missing from an acker's inbox is counted as acknowledged on that node's behalf;
     * returns only the futures that still wait for acks.
     */
    List<AckMap.AckFuture> ackLostAcks(Collection<AckMap.AckFuture> futures) {
        try (Jedis jedis = redisPool.getResource()) {
            jedis.smembers(getKeys().PATTERN_LISTENERS);

            for (AckMap.AckFuture ackFuture : futures) {
                Set<String> members = ackFuture.getAckers();
                for (String member : members) {
                    String inbox = getKeys().inbox(member);
                    List<String> messages = jedis.lrange(inbox, 0, -1);
                    // The whole inbox list is read, and a match needs both the same key and the
                    // same message id.
                    boolean existent = messages.stream().map(RedisMessage::fromString).anyMatch(msg -> msg.getKey().equals(ackFuture.getKey()) && msg.getId().equals(ackFuture.getId()));

                    if (!existent) {
                        // seems like that node got our message but died in between.
                        LOG.info("Recovering lost acknowledgement from node {} on key {}", member, ackFuture.getKey());
                        getAckMap().ack(ackFuture.getId(), member);
                    }
                }
            }
        }

        // return remaining acks
        return futures.stream().filter(future -> future.getRemainingAcks() > 0).collect(Collectors.toList());
    }
}
