/*
 * Carries a subscription's initial result objects with its id and a timestamp. The result encoder
 * converts each object through the converter service, in list order, into the "data" array, so an
 * empty list gives an empty array.
 */
package info.quavilor.events.websocket.messages;

import info.quavilor.pluggable.types.data.OObject;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The initial result of a subscription.
 */
public class ResultMessage {

    private final List<OObject> result;
    private final String subscriptionId;
    private final LocalDateTime date;

    public ResultMessage(List<OObject> result, String subscriptionId, LocalDateTime date) {
        this.result = result;
        this.subscriptionId = subscriptionId;
        this.date = date;
    }

    public List<OObject> getResult() {
        return result;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public LocalDateTime getDate() {
        return date;
    }
}
