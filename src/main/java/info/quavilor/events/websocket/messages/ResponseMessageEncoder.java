package info.quavilor.events.websocket.messages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.RestException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

/**
 * Writes the server's JSON messages. Every message has "type", the subscription "id" and the UTC
 * "date" (e.g. "2024-05-01T12:00:00.123Z"):
 * <pre>
 * {"type": "result", "id": "sub1", "date": "...", "data": [object, ...]}
 * {"type": "match", "id": "sub1", "date": "...", "matchType": "add", "operation": "insert",
 *  "data": object, "before": object, "index": 3}
 * {"type": "error", "id": "sub1", "date": "...", "fixableByResubscription": false, "error": error}
 * </pre>
 * Objects have the JSON form of the REST API, errors that of REST error responses. "before" is
 * present only when sent, "id" of an error is null when it concerns the whole connection.
 */
public final class ResponseMessageEncoder {

    private ResponseMessageEncoder() {
    }

    /**
     * Reads the converter service the endpoint configuration carries.
     */
    abstract static class JsonEncoder {
        protected ConverterService converterService;

        public void init(EndpointConfig config) {
            converterService = (ConverterService) config.getUserProperties().get(ConverterService.class.getName());
        }

        public void destroy() {
        }

        protected static JsonObject message(String type, String subscriptionId, LocalDateTime date) {
            JsonObject json = new JsonObject();
            json.addProperty("type", type);
            json.addProperty("id", subscriptionId);
            json.addProperty("date", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(date) + "Z");
            return json;
        }
    }

    public static class ErrorMessageEncoder extends JsonEncoder implements Encoder.Text<ErrorMessage> {
        @Override
        public String encode(ErrorMessage message) throws EncodeException {
            JsonObject json = message("error", message.getSubscriptionId(), message.getDate());
            json.addProperty("fixableByResubscription", message.isFixableByResubscription());
            json.add("error", converterService.toRepresentation(RestException.class, JsonElement.class, message.getError()));
            return json.toString();
        }
    }

    public static class ResultMessageEncoder extends JsonEncoder implements Encoder.Text<ResultMessage> {
        @Override
        public String encode(ResultMessage message) throws EncodeException {
            JsonObject json = message("result", message.getSubscriptionId(), message.getDate());
            JsonArray data = new JsonArray();
            for (OObject object : message.getResult()) {
                data.add(converterService.toRepresentation(OObject.class, JsonElement.class, object));
            }
            json.add("data", data);
            return json.toString();
        }
    }

    public static class MatchMessageEncoder extends JsonEncoder implements Encoder.Text<MatchMessage> {
        @Override
        public String encode(MatchMessage message) throws EncodeException {
            JsonObject json = message("match", message.getSubscriptionId(), message.getDate());
            json.addProperty("matchType", message.getMatchType().name());
            json.addProperty("operation", message.getOperation().toString());
            json.add("data", message.getAfter());
            if (message.getBefore() != null) {
                json.add("before", message.getBefore());
            }
            json.addProperty("index", message.getIndex());
            return json.toString();
        }
    }
}
