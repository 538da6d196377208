package info.quavilor.events.websocket.messages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.events.MatchType;
import info.quavilor.events.Operation;
import info.quavilor.events.StreamingQuery;
import info.quavilor.rest.error.BadRequest;

import java.util.EnumSet;
import java.util.Set;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

/**
 * Reads the client's JSON messages:
 * <pre>
 * {"type": "subscribe", "id": "sub1", "token": "...", "bucket": "Todo", "query": "{\"done\": false}",
 *  "sort": "{\"name\": 1}", "start": 0, "count": 10, "matchTypes": ["add", "remove"],
 *  "operations": ["insert"], "initial": true, "listeningForOutdated": false}
 * {"type": "unsubscribe", "id": "sub1"}
 * </pre>
 * Only type, id and (for subscribe) bucket are required; "query" defaults to "{}" and the rest to
 * the query builder's defaults. A malformed message fails with a BadRequest as cause.
 */
public class RequestMessageDecoder implements Decoder.Text<RequestMessage> {

    @Override
    public RequestMessage decode(String message) throws DecodeException {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String type = getString(json, "type");
            String id = getString(json, "id");
            if (id == null) {
                throw new IllegalArgumentException("The message has no id.");
            }
            if ("unsubscribe".equals(type)) {
                return new UnsubscribeMessage(id);
            }
            if (!"subscribe".equals(type)) {
                throw new IllegalArgumentException("Unknown message type " + type + ".");
            }
            String bucket = getString(json, "bucket");
            if (bucket == null) {
                throw new IllegalArgumentException("The subscription has no bucket.");
            }
            String query = getString(json, "query");
            StreamingQuery.StreamingQueryBuilder builder = StreamingQuery.create()
                    .bucket(bucket)
                    .query(query != null ? query : "{}")
                    .sort(getString(json, "sort"))
                    .matchTypes(getEnums(json, "matchTypes", MatchType.class))
                    .operations(getEnums(json, "operations", Operation.class));
            if (json.has("start")) {
                builder.start(json.get("start").getAsInt());
            }
            if (json.has("count")) {
                builder.count(json.get("count").getAsInt());
            }
            if (json.has("initial")) {
                builder.initial(json.get("initial").getAsBoolean());
            }
            if (json.has("listeningForOutdated")) {
                builder.listeningForOutdated(json.get("listeningForOutdated").getAsBoolean());
            }
            return new SubscribeMessage(id, builder.build(), getString(json, "token"));
        } catch (RuntimeException e) {
            String reason = "Invalid message: " + e.getMessage();
            throw new DecodeException(message, reason, new BadRequest(reason, e));
        }
    }

    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Null when absent, which leaves the builder's default.
     */
    private static <E extends Enum<E>> Set<E> getEnums(JsonObject json, String name, Class<E> type) {
        JsonElement element = json.get(name);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        Set<E> result = EnumSet.noneOf(type);
        JsonArray array = element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        if (!element.isJsonArray()) {
            array.add(element);
        }
        for (JsonElement value : array) {
            result.add(Enum.valueOf(type, value.getAsString()));
        }
        return result;
    }

    @Override
    public boolean willDecode(String message) {
        // Every text message is decoded, so malformed ones are reported to the client.
        return true;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
