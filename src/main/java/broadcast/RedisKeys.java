/*
 * Builds every Redis key and channel name used by the coordinator by prefixing fixed segment names
 * with the instance name, so instances sharing one server use disjoint keys. Suffixes such as keys
 * or machine ids are appended with no separator.
 */
package broadcast;

/**
 * Convenience class to build all kinds of redis keys for redisbus.
 */
public class RedisKeys {
    public final String LISTENERS;
    public final String PATTERN_LISTENERS;
    public final String INBOX;
    public final String VALUES;
    public final String PUBSUB_CHANNEL;
    public final String PUBSUB_ACK_CHANNEL;
    public final String MUTEX;

    public RedisKeys(String instanceName) {
        this.LISTENERS = instanceName + "listeners";
        this.PATTERN_LISTENERS = instanceName + "plisteners";
        this.INBOX = instanceName + "queues";
        this.VALUES = instanceName + "values";
        this.PUBSUB_CHANNEL = instanceName + "pubsub";
        this.PUBSUB_ACK_CHANNEL = instanceName + "pubsub_ack";
        this.MUTEX = instanceName + "mutex";
    }

    public String ackChannel(String machineId) {
        return PUBSUB_ACK_CHANNEL + machineId;
    }

    public String inbox(String machineId) {
        return INBOX + machineId;
    }

    public String listener(String key) {
        return LISTENERS + key;
    }
    
    public String value(String key) {
        return VALUES + key;
    }

    public String mutex(String key) {
        return MUTEX + key;
    }

    /**
     * Reverses value() by dropping the prefix length: with instance "a", value("x") is "avaluesx"
     * and key("avaluesx") is "x". Only strings built by value() give a meaningful result.
     */
    public String key(String value) {
        return value.substring(VALUES.length());
    }

}
