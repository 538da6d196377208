package broadcast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.UUID;

/**
 * A broadcast message as stored in Redis inboxes and sets and sent over the ack channels. The
 * string form is the JSON array [key, message, id, sender]; any text, JSON and null survive it.
 * Messages built with the two-argument constructor have neither id nor sender, so equal inputs
 * always give equal strings (needed for SADD/SREM/SISMEMBER).
 */
class RedisMessage extends BroadcastMessage {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String sender;

    /**
     * A message to deliver; it gets a new random id.
     */
    RedisMessage(String key, String message, String sender) {
        this(key, message, UUID.randomUUID().toString(), sender);
    }

    /**
     * A plain pair without id and sender, e.g. an ack (message id, machine id) or a pattern
     * registration (regex, machine id).
     */
    RedisMessage(String key, String message) {
        this(key, message, null, null);
    }

    private RedisMessage(String key, String message, String id, String sender) {
        super(key, message, id);
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Inverse of {@link #toString()}.
     *
     * @throws com.google.gson.JsonParseException if raw is no encoded message
     */
    public static RedisMessage fromString(String raw) {
        String[] parts = GSON.fromJson(raw, String[].class);
        if (parts == null || parts.length != 4) {
            throw new IllegalArgumentException("Not a redis message: " + raw);
        }
        return new RedisMessage(parts[0], parts[1], parts[2], parts[3]);
    }

    @Override
    public String toString() {
        return GSON.toJson(new String[] {getKey(), getMessage(), getId(), sender});
    }
}
