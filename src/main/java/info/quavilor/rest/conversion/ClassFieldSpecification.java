/*
 * Describes one field of a schema class and converts it to and from JSON. toJson writes the type
 * with createClassString, and fromJson reads it back with parseTypeString. Element 0 of the parsed
 * array is the field's type and the rest are its type parameters. Optional members are written
 * only when present: an order of zero or more, non-null metadata and a non-empty flag set. equals
 * compares every member, while hashCode uses only name and type.
 */
package info.quavilor.rest.conversion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.predefined.DBClassFieldFlag;
import info.quavilor.predefined.QuavilorClassField.QuavilorClassFieldFlag;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A field of a schema class as data. In JSON: {"name": "tags", "type": "/db/List[/db/String]",
 * "order": 3, "metadata": {..}, "flags": ["READONLY"]}; order, metadata and flags are left out
 * when absent. A field whose name starts with "_" is hidden.
 */
public class ClassFieldSpecification {

    /**
     * Used by fromJson when "order" is absent or null; hasOrder treats any negative value the same
     * way.
     */
    private static final int NO_ORDER = -1;

    private final String name;
    private final Map<String, String> metadata;
    private final int order;
    private final Bucket type;
    private final Set<DBClassFieldFlag> flags;
    private final Bucket[] typeParameters;

    /**
     * @param order the position among the fields; a negative order means none
     */
    public ClassFieldSpecification(String name, Map<String, String> metadata, int order, Bucket type,
                                   Set<DBClassFieldFlag> flags, Bucket... typeParameters) {
        this.name = name;
        this.metadata = metadata;
        this.order = order;
        this.type = type;
        // Null flags and type parameters become empty values, so toJson and equals can use them
        // without null checks.
        this.flags = flags != null ? flags : Collections.emptySet();
        this.typeParameters = typeParameters != null ? typeParameters : new Bucket[0];
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public int getOrder() {
        return order;
    }

    public boolean hasOrder() {
        return order >= 0;
    }

    public Bucket getType() {
        return type;
    }

    public Set<DBClassFieldFlag> getFlags() {
        return flags;
    }

    public Bucket[] getTypeParameters() {
        return typeParameters;
    }

    public boolean isHidden() {
        return name.startsWith("_");
    }

    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("type", createClassString(type, typeParameters));
        // A negative order is left out and comes back from fromJson as NO_ORDER, so "no order"
        // survives a round trip.
        if (hasOrder()) {
            json.addProperty("order", order);
        }
        // A null map is left out, but an empty map is written as {} and read back as an empty map.
        // equals keeps these two cases apart.
        if (metadata != null) {
            json.add("metadata", ClassSpecification.stringMapToJsonObject(metadata));
        }
        if (!flags.isEmpty()) {
            JsonArray jsonFlags = new JsonArray();
            flags.forEach(flag -> jsonFlags.add(flag.toString()));
            json.add("flags", jsonFlags);
        }
        return json;
    }

    public static ClassFieldSpecification fromJson(JsonObject json) {
        Bucket[] types = parseTypeString(json.get("type").getAsString());
        JsonElement order = json.get("order");
        JsonElement metadata = json.get("metadata");
        JsonElement flags = json.get("flags");

        Set<DBClassFieldFlag> fieldFlags = null;
        // Flag names go through QuavilorClassFieldFlag.valueOf, so an unknown name throws
        // IllegalArgumentException. A missing or null "flags" member gives null, which the
        // constructor turns into an empty set.
        if (!ClassSpecification.isNull(flags)) {
            fieldFlags = new LinkedHashSet<>();
            for (JsonElement flag : flags.getAsJsonArray()) {
                fieldFlags.add(QuavilorClassFieldFlag.valueOf(flag.getAsString()));
            }
        }

        return new ClassFieldSpecification(json.get("name").getAsString(),
                ClassSpecification.isNull(metadata) ? null : ClassSpecification.jsonObjectToStringMap(metadata.getAsJsonObject()),
                ClassSpecification.isNull(order) ? NO_ORDER : order.getAsInt(),
                types[0], fieldFlags, Arrays.copyOfRange(types, 1, types.length));
    }

    /**
     * Parses a type string of createClassString: element 0 is the type, the others are its type
     * parameters, e.g. "/db/Map[/db/String,/db/Integer]" gives Map, String, Integer. Bare names
     * are db buckets.
     */
    public static Bucket[] parseTypeString(String type) {
        // Only the first '[' splits the name from the parameters, and the string must end with
        // ']'.
        int start = type.indexOf('[');
        if (start < 0) {
            return new Bucket[] {Bucket.parse(type.trim()).getAsDB()};
        }
        if (!type.endsWith("]")) {
            throw new IllegalArgumentException("Invalid type " + type);
        }
        String parameters = type.substring(start + 1, type.length() - 1);
        // For example, "/db/Map[/db/String,/db/Integer]" has parameters "/db/String,/db/Integer",
        // which split into 2, giving an array of length 3. "X[]" gives length 1, holding just the
        // type.
        Bucket[] types = new Bucket[parameters.isBlank() ? 1 : parameters.split(",").length + 1];
        types[0] = Bucket.parse(type.substring(0, start).trim()).getAsDB();
        for (int i = 1; i < types.length; i++) {
            types[i] = Bucket.parse(parameters.split(",")[i - 1].trim()).getAsDB();
        }
        return types;
    }

    /**
     * The type's path, followed by the paths of the type parameters in brackets if it has any.
     */
    public static String createClassString(Bucket type, Bucket[] typeParameters) {
        if (typeParameters == null || typeParameters.length == 0) {
            return type.getPath();
        }
        // The joining prefix and suffix wrap the comma-joined parameter paths, e.g. Map with
        // String and Integer gives "/db/Map[/db/String,/db/Integer]".
        return Arrays.stream(typeParameters).map(Bucket::getPath)
                .collect(Collectors.joining(",", type.getPath() + "[", "]"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassFieldSpecification that = (ClassFieldSpecification) o;
        return order == that.order && Objects.equals(name, that.name) && Objects.equals(metadata, that.metadata)
                && Objects.equals(type, that.type) && flags.equals(that.flags) && Arrays.equals(typeParameters, that.typeParameters);
    }

    @Override
    public int hashCode() {
        // Name and type are a subset of what equals compares, so equal objects always hash alike.
        return Objects.hash(name, type);
    }
}
