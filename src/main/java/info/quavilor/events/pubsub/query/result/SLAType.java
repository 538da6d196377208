package info.quavilor.events.pubsub.query.result;

/**
 * Strategy for notifying callbacks of newly arriving events
 */

public enum SLAType {
    notify("notify"),
    invalidate("invalidate");

    private final String value;

    /**
     * For both constants the stored value equals the constant name.
     */
    SLAType(String value) {
        this.value = value;
    }
}
