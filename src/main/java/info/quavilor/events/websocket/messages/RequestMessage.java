package info.quavilor.events.websocket.messages;

/**
 * A message sent by the client, addressed to one of its subscriptions.
 */
public abstract class RequestMessage {

    private final String subscriptionId;

    protected RequestMessage(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }
}
