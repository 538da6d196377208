/*
 * Holds one dedicated Redis subscription, on its own thread, to two channels: this machine's
 * acknowledgement channel and the shared notification channel. A notification makes it read this
 * machine's inbox list and hand each entry to the in-memory coordinator. When an entry's listeners
 * finish, an acknowledgement is published to the sender's channel and the entry is removed from
 * the inbox in one transaction. Acknowledgements that arrive are passed to the coordinator's ack
 * map. start() blocks until both subscriptions are confirmed, and run() reconnects with a growing,
 * randomised backoff until stop() sets the kill flag.
 */
package broadcast;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

class PubSubThread extends JedisPubSub implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(PubSubThread.class);
    /**
     * Together with MIN_BACKOFF, sets the random starting delay of 50 to 150 ms between reconnect
     * attempts.
     */
    private static final int MAX_BACKOFF = 150;
    private static final int MIN_BACKOFF = 50;

    private Random rand = new Random();
    private final RedisPool redisPool;
    private final RedisCoordinator coordinator;
    /**
     * Gets its one permit from onSubscribe on the first complete subscription, which unblocks
     * start().
     */
    private final Semaphore sema = new Semaphore(0);
    private Thread thread;
    private final AtomicBoolean kill = new AtomicBoolean(false);
    /**
     * Raw inbox entries whose listeners are still running; later inbox reads skip them, so an
     * entry is not dispatched twice.
     */
    private final Set<String> ongoingMessages = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private AtomicBoolean pubSubHealthy = new AtomicBoolean(false);

    public PubSubThread(RedisCoordinator coordinator) {
        this.coordinator = coordinator;
        this.redisPool = coordinator.getRedisPool();
    }

    public boolean isHealthy() {
        return pubSubHealthy.get();
    }

    /**
     * The pub-sub thread will receive acknowledgements, and publications to remap.
     */
    @Override
    public void onMessage(String channel, String message) {
        if (channel.equals(coordinator.getKeys().PUBSUB_CHANNEL)) {
            if (coordinator.isStarted()) {
                processInbox();
            }
        } else {
            RedisMessage ack = RedisMessage.fromString(message);
            // The ack is applied on another thread so that the subscriber thread returns to
            // reading messages quickly.
            CompletableFuture.runAsync(() -> coordinator.getAckMap().ack(ack.getKey(), ack.getMessage()));
        }
        coordinator.connectionHealthy();
    }

    /**
     * Processes the inbox. <br/>
     * <br/>
     * 1. For each message that is immediately completed, publish acknowledgements
     * and remove from the inbox. <br/>
     * 2. For each message still in progress, publish acknowledgements and remove
     * from inbox, upon completion.
     */
    private void processInbox() {
        // No listeners registered
        if (!coordinator.getMemoryCoordinator().hasListeners()) {
            // Messages stay in the inbox until a listener exists.
            return; // Do not open redis connections
        }
        try (Jedis jedis = redisPool.getResource()) {
            String inbox = coordinator.getKeys().inbox(coordinator.getMachineId());
            List<String> messages = jedis.lrange(inbox, 0, -1);
            // List.removeAll drops every equal occurrence, so duplicate copies of an entry that is
            // in progress are skipped too.
            messages.removeAll(ongoingMessages);
            if (messages.isEmpty()) {
                return; // No more work todo
            }
            // Transaction for processed messages
            Pipeline pipe = jedis.pipelined();
            // The acknowledgements and removals of all entries that finished at once are queued
            // into a single MULTI/EXEC transaction.
            pipe.multi();
            // Add the completed executions to the pipe
            for (String message : messages) {
                RedisMessage inboxMessage = RedisMessage.fromString(message);
                CompletableFuture<String> broadCasted = coordinator.getMemoryCoordinator().publish(inboxMessage);
                if (broadCasted.isDone()) {
                    acknowledgeMessage(pipe, inbox, message, inboxMessage);
                } else {
                    ongoingMessages.add(message);
                    // Runs on the thread that completes the publication, after the outer
                    // connection is back in the pool, so it borrows its own connection and its own
                    // transaction.
                    broadCasted.whenComplete((msg, error) -> {
                        // Only acknowledge messages here
                        try (Jedis otherJedis = redisPool.getResource()) {
                            Pipeline otherPipe = otherJedis.pipelined();
                            otherPipe.multi();
                            acknowledgeMessage(otherPipe, inbox, message, inboxMessage);
                            otherPipe.exec();
                            otherPipe.sync();
                        } finally {
                            // Cleared even if acknowledging fails, so a later inbox read picks up
                            // the entry and dispatches it again.
                            ongoingMessages.remove(message);
                        }
                    });
                }
            }
            // Execute the transaction
            pipe.exec();
            pipe.sync();
        } catch (Exception e) {
            // Entries not yet acknowledged stay in the inbox and are retried on the next
            // notification.
            LOG.warn("An exception has been occurred while processing the inbox.", e);
        }
    }

    private void acknowledgeMessage(Pipeline pipe, String inbox, String message, RedisMessage inboxMessage) {
        // Acknowledge the message to the publisher
        String ackMessage = new RedisMessage(inboxMessage.getId(), coordinator.getMachineId()).toString();
        pipe.publish(coordinator.getKeys().ackChannel(inboxMessage.getSender()), ackMessage);
        // Remove the message from the inbox
        pipe.lrem(inbox, 1, message);
    }

    public void start() throws JedisConnectionException {
        this.thread = new Thread(this);
        this.thread.start();
        try {
            // Waits up to one second for onSubscribe. On timeout or interrupt an exception is thrown
            // while the thread keeps retrying.
            boolean established = sema.tryAcquire(1, 1000, TimeUnit.MILLISECONDS);
            if (!established) {
                throw new JedisConnectionException("PubSub Connection could not be established.");
            }
        } catch (InterruptedException e) {
            LOG.error("Pub sub thread has been interrupted.", e);
            Thread.currentThread().interrupt();
            throw new JedisConnectionException("PubSub Connection could not be established.", e);
        }
    }

    public void stop() throws JedisConnectionException {
        if (thread == null) {
            return;
        }
        try {
            // run() ends its loop once this flag is set and subscribe() has returned after the
            // unsubscribe below.
            this.kill.set(true);
            try {
                unsubscribe();
            } catch (JedisConnectionException ignored) {
                // This can occur, when the thread is terminated
            }
            this.thread.join(1000);
            this.thread.interrupt();
            this.thread.stop();
        } catch (InterruptedException | JedisConnectionException e) {
            LOG.warn("Redis connection failed during stop()", e);
        } finally {
            coordinator.getMemoryCoordinator().stop();
            // Reset so that the same instance can be started again.
            this.kill.set(false);
        }
    }

    @Override
    public void run() {
        Jedis pubsub = null;
        int backoff = rand.nextInt(MAX_BACKOFF - MIN_BACKOFF + 1) + MIN_BACKOFF;
        while (!kill.get() && !Thread.currentThread().isInterrupted()) {
            try {
                if (pubsub != null) {
                    // The previous subscriber connection is closed before a new one is opened.
                    pubsub.close();
                }
                pubsub = new Jedis(redisPool.getHost(), redisPool.getPort());
                // The ping fails fast when the server is unreachable, before the blocking
                // subscribe.
                pubsub.ping();
                backoff = rand.nextInt(MAX_BACKOFF - MIN_BACKOFF + 1) + MIN_BACKOFF;
                // Blocks until unsubscribed or disconnected; the loop then reconnects unless it
                // has been killed.
                pubsub.subscribe(this, coordinator.getKeys().ackChannel(coordinator.getMachineId()),
                        coordinator.getKeys().PUBSUB_CHANNEL);
            } catch (JedisConnectionException | JedisDataException e) {
                LOG.warn("PubSub Connection failed, retrying...");
                pubSubHealthy.set(false);
                coordinator.connectionUnHealthy();
                try {
                    Thread.sleep(backoff);
                    // Doubles the delay after each failure, for example 80, 160, 320 ms.
                    backoff = Math.min(backoff * 2, MAX_BACKOFF * 2000);
                } catch (InterruptedException e1) {
                    LOG.error("PubSub Connection interrupted", e);
                }
            }
        }
        if (pubsub != null) {
            pubsub.close();
        }
    }

    @Override
    public void onSubscribe(String channel, int subscribedChannels) {
        // Acts only when both channels are subscribed. The first time, it also starts the
        // in-memory coordinator and releases the permit start() waits for. On a reconnect it only
        // catches up on lost acks and the inbox backlog.
        if (subscribedChannels == 2) {
            pubSubHealthy.set(true);
            if (!coordinator.getMemoryCoordinator().isStarted()) {
                coordinator.getMemoryCoordinator().start();
                coordinator.processLostAcks();
                processInbox();
                coordinator.connectionHealthy();
                sema.release(1);
            } else {
                coordinator.processLostAcks();
                processInbox();
                coordinator.connectionHealthy();
            }
        }
    }

    public Set<String> getOngoingMessages() {
        // Returns a copy, so callers cannot change the set of entries in progress.
        return new HashSet<>(this.ongoingMessages);
    }
}
