/*
 * Carries only the subscription id; the decoder builds it for type "unsubscribe".
 */
package info.quavilor.events.websocket.messages;

/**
 * Ends a subscription.
 */
public class UnsubscribeMessage extends RequestMessage {

    public UnsubscribeMessage(String subscriptionId) {
        super(subscriptionId);
    }
}
