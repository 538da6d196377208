/*
 * Holds one change to a subscription's result, set once at construction, for the match encoder to
 * write as JSON. That encoder writes the match type by its enum name, the operation by its
 * toString, the after object as "data" and the index as given; before is added only when it is
 * non-null.
 */
package info.quavilor.events.websocket.messages;

import com.google.gson.JsonObject;

import info.quavilor.events.MatchType;
import info.quavilor.events.Operation;

import java.time.LocalDateTime;

/**
 * A change of a subscription's result: the object after the change, optionally before it, and its
 * position in an ordered result.
 */
public class MatchMessage {

    private final String subscriptionId;
    private final LocalDateTime date;
    private final MatchType matchType;
    private final Operation operation;
    /**
     * The encoder embeds this object directly as "data" with no conversion, unlike result objects,
     * which go through the converter service.
     */
    private final JsonObject after;
    private final JsonObject before;
    private final int index;

    public MatchMessage(String subscriptionId, LocalDateTime date, MatchType matchType, Operation operation,
                        JsonObject after, JsonObject before, int index) {
        this.subscriptionId = subscriptionId;
        this.date = date;
        this.matchType = matchType;
        this.operation = operation;
        this.after = after;
        this.before = before;
        this.index = index;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public Operation getOperation() {
        return operation;
    }

    public JsonObject getAfter() {
        return after;
    }

    /**
     * Null when no before image is sent.
     */
    public JsonObject getBefore() {
        return before;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return matchType + " " + operation + " #" + index + " for " + subscriptionId;
    }
}
