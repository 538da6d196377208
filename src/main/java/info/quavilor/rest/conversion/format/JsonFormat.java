package info.quavilor.rest.conversion.format;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.Reader;
import java.io.Writer;

/**
 * The application/json format: JSON text to and from Gson trees.
 */
public final class JsonFormat {

    /**
     * Writes JSON nulls (so members set to null survive a round trip) and leaves HTML characters
     * unescaped. The same tree always gives the same text.
     */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private JsonFormat() {
    }

    /**
     * The JSON value the reader holds; null for an empty input. Malformed JSON throws
     * com.google.gson.JsonParseException.
     */
    public static JsonElement read(Reader reader) {
        return GSON.fromJson(reader, JsonElement.class);
    }

    public static void write(JsonElement json, Writer writer) {
        GSON.toJson(json, writer);
    }
}
