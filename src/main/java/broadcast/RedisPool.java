package broadcast;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Pool of Redis connections to one server. Closing a connection taken from it returns the
 * connection to the pool.
 */
class RedisPool {
    private final String host;
    private final int port;
    private final JedisPool pool;

    RedisPool(String host, int port, int maxConnections) {
        this.host = host;
        this.port = port;
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(maxConnections);
        config.setMaxIdle(maxConnections);
        this.pool = new JedisPool(config, host, port);
    }

    /**
     * Borrows a connection; use it in try-with-resources.
     */
    public Jedis getResource() throws JedisConnectionException {
        return pool.getResource();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Closes all pooled connections.
     */
    public void destroy() {
        pool.destroy();
    }
}
