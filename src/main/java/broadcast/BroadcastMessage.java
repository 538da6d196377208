package broadcast;

/**
 * A message published on a key. The message text may be null, e.g. when swapAndPublish deleted
 * the value.
 */
public class BroadcastMessage {
    private final String key;
    private final String message;
    private final String id;

    public BroadcastMessage(String key, String message, String id) {
        this.key = key;
        this.message = message;
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }
}
