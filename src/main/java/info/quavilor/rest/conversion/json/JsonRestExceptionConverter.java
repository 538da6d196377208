/*
 * Converts REST errors to JSON and back. Writing gives the status code, the message and the
 * exception's simple class name as reason, plus a flat stackTrace array when the converter service
 * reports debug mode. Reading rebuilds a plain RestException from status and message, so the
 * reason and the subclass are lost.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.RestException;

/**
 * Errors as {"status": 404, "message": "..", "reason": "ObjectNotFound"}; in debug mode with a
 * "stackTrace" array of the error and its causes. An error read back keeps status and message.
 */
@Accept("application/json")
public class JsonRestExceptionConverter extends Converter<RestException, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, RestException source, Class<?>[] genericParams) {
        JsonObject json = new JsonObject();
        json.addProperty("status", source.getStatusCode());
        json.addProperty("message", source.getMessage());
        json.addProperty("reason", source.getClass().getSimpleName());
        if (getConverterService().isDebugEnabled()) {
            JsonArray stackTrace = new JsonArray();
            // Each throwable in the cause chain adds its toString line followed by its frames,
            // each prefixed with four spaces and "at", as in a printed trace.
            for (Throwable t = source; t != null; t = t.getCause()) {
                stackTrace.add(t.toString());
                for (StackTraceElement element : t.getStackTrace()) {
                    stackTrace.add("    at " + element);
                }
            }
            json.add("stackTrace", stackTrace);
        }
        return json;
    }

    @Override
    public RestException toObject(Context context, JsonElement source, Class<?>[] genericParams) {
        JsonObject json = source.getAsJsonObject();
        JsonElement message = json.get("message");
        // status is required and a missing member fails with NullPointerException; message may be
        // absent or null.
        return new RestException(json.get("status").getAsInt(), message == null || message.isJsonNull() ? null : message.getAsString());
    }
}
