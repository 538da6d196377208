/*
 * Holds an error report for a websocket client in final fields: the REST error, the subscription
 * id it concerns, whether subscribing again may clear it, and when it happened. The error encoder
 * turns it into JSON.
 */
package info.quavilor.events.websocket.messages;

import info.quavilor.rest.error.RestException;

import java.time.LocalDateTime;

/**
 * Reports that a subscription (or, without an id, the whole connection) was ended by an error.
 */
public class ErrorMessage {

    private final RestException error;
    private final String subscriptionId;
    private final boolean fixableByResubscription;
    /**
     * The encoder writes this with a trailing "Z", so it is read as UTC time.
     */
    private final LocalDateTime date;

    public ErrorMessage(RestException error, String subscriptionId, boolean fixableByResubscription, LocalDateTime date) {
        this.error = error;
        this.subscriptionId = subscriptionId;
        this.fixableByResubscription = fixableByResubscription;
        this.date = date;
    }

    public RestException getError() {
        return error;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public boolean isFixableByResubscription() {
        return fixableByResubscription;
    }

    public LocalDateTime getDate() {
        return date;
    }
}
