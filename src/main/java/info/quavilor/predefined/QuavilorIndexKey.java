package info.quavilor.predefined;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One field of an index and its kind. The JSON form is a single entry object, e.g. {"name": "asc"}.
 */
public class QuavilorIndexKey {

    public enum IndexType {
        ASC, DESC, GEO
    }

    private final String name;
    private final IndexType type;

    public QuavilorIndexKey(String name, IndexType type) {
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
    }

    /**
     * @throws IllegalArgumentException unless the object has exactly one entry whose value names an index type
     */
    public static QuavilorIndexKey fromJson(JsonObject json) {
        if (json.size() != 1) {
            throw new IllegalArgumentException("An index key needs exactly one field: " + json);
        }
        Map.Entry<String, JsonElement> entry = json.entrySet().iterator().next();
        return new QuavilorIndexKey(entry.getKey(), IndexType.valueOf(entry.getValue().getAsString().toUpperCase(Locale.ROOT)));
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(name, type.name().toLowerCase(Locale.ROOT));
        return json;
    }

    public String getName() {
        return name;
    }

    public IndexType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuavilorIndexKey that = (QuavilorIndexKey) o;
        return name.equals(that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
