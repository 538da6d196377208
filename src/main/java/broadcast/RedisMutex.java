/*
 * Represents a held lock as a Redis key whose value is this holder's handle, and acts only while
 * the stored value still equals that handle. Release and renew watch the key, read it in a
 * pipeline, then write in a transaction, so a concurrent change makes the write get discarded.
 * Each call borrows a pooled connection and closes it afterwards.
 */
package broadcast;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

class RedisMutex implements Coordinator.Mutex {
    private final String handle;
    private final String mutexKey;
    private RedisPool redisPool;

    RedisMutex(RedisPool redisPool, String mutexKey, String handle) {
        this.handle = handle;
        this.mutexKey = mutexKey;
        this.redisPool = redisPool;
    }

    @Override
    public void release() {
        try (final Jedis jedis = redisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();
            pipeline.watch(mutexKey);
            Response<String> currentHandle = pipeline.get(mutexKey);
            pipeline.sync();
            // Only delete the key if it is still held by this handle; the watch aborts the transaction on a concurrent change.
            if (handle.equals(currentHandle.get())) {
                Transaction multi = jedis.multi();
                multi.del(mutexKey);
                multi.exec();
            }
        }
    }
    
    @Override
    public boolean isReleased() {
        try (final Jedis jedis = redisPool.getResource()) {
           // Reports released when the key is missing or holds another handle, not only after this
           // instance released it.
           return !(handle.equals(jedis.get(mutexKey))); 
        }
    }

    @Override
    public boolean renew(long timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is less than 0.");
        }
        
        try (final Jedis jedis = redisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();
            pipeline.watch(mutexKey);
            Response<String> value = pipeline.get(mutexKey);
            pipeline.sync();
            if (handle.equals(value.get())) {
                Transaction transaction = jedis.multi();
                transaction.set(mutexKey, handle, "xx", "px", (int)timeout);
                // exec returns null when the watched key changed after the read, which renew
                // reports as false.
                return transaction.exec() != null;
            } else {
                return false;
            }
        }
    }
}
