package info.quavilor.events.websocket.messages;

import info.quavilor.events.StreamingQuery;

/**
 * Starts a subscription on a query; the token, if any, identifies the user.
 */
public class SubscribeMessage extends RequestMessage {

    private final StreamingQuery query;
    private final String token;

    public SubscribeMessage(String subscriptionId, StreamingQuery query, String token) {
        super(subscriptionId);
        this.query = query;
        this.token = token;
    }

    public StreamingQuery getQuery() {
        return query;
    }

    public String getToken() {
        return token;
    }
}
