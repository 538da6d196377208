/*
 * Turns visitor callbacks into a Gson tree. A document visit fills a lazily created JsonObject
 * with metadata and entries; a single value is stored in result, or appended to array when the
 * visitor was set up for a sequence. Each nested entry, hash and sequence is built by a fresh
 * JsonVisitor whose output is then placed into this one, so one instance's state never mixes
 * nesting levels. getResult is read once visiting is over.
 */
package info.quavilor.rest.conversion.format;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import info.quavilor.common.typesystem.GeoPoint;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.DocumentVisitor;
import info.quavilor.rest.conversion.Hash;
import info.quavilor.rest.conversion.Sequence;
import info.quavilor.rest.conversion.Type;
import info.quavilor.rest.conversion.TypeVisitor;
import info.quavilor.rest.conversion.string.StringDateTimeConverter;

import java.time.LocalDateTime;

/**
 * Builds JSON from a visited Document or Type. Metadata becomes "id" (the object path),
 * "version" and "acl"; entries with null values are left out. Dates are ISO strings in UTC and geo
 * points {"latitude": .., "longitude": ..}.
 */
public class JsonVisitor implements DocumentVisitor, TypeVisitor {

    /**
     * object collects document or hash members, array is set only for a sequence visitor, and
     * result holds the last single value set outside a sequence.
     */
    private JsonObject object;
    private JsonArray array;
    private JsonElement result;

    /**
     * The visited value, or the object holding the visited metadata and entries.
     */
    public JsonElement getResult() {
        // A visited value takes precedence over the object; a visitor that saw nothing returns an
        // empty object.
        return result != null ? result : object();
    }

    /**
     * A number for numeric versions, else a string; null for no version or a special one.
     */
    public static JsonElement toJson(Version version) {
        if (version == null || version.isSpecial()) {
            return null;
        }
        // getAsLong signals a non-numeric version with NumberFormatException, which falls back to
        // the string form.
        try {
            return new JsonPrimitive(version.getAsLong());
        } catch (NumberFormatException e) {
            return new JsonPrimitive(version.getAsString());
        }
    }

    private JsonObject object() {
        if (object == null) {
            object = new JsonObject();
        }
        return object;
    }

    /**
     * Inside a sequence every value is appended, so [1, null] keeps its null; elsewhere a later
     * value replaces an earlier one.
     */
    private void set(JsonElement value) {
        if (array != null) {
            array.add(value);
        } else {
            result = value;
        }
    }

    @Override
    public void visitMetadata(ObjectRef ref, Version version, ObjectAcl acl) {
        if (ref != null) {
            object().addProperty("id", ref.getAsPath());
        }
        JsonElement jsonVersion = toJson(version);
        if (jsonVersion != null) {
            object().add("version", jsonVersion);
        }
        if (acl != null) {
            object().add("acl", acl.toJson());
        }
    }

    @Override
    public void visitEntry(String name, Type value) {
        JsonVisitor visitor = new JsonVisitor();
        value.accept(visitor);
        // An entry whose value is null or visits nothing leaves no member, so an object without a
        // value for a field omits that field instead of writing "field": null.
        if (visitor.result != null && !visitor.result.isJsonNull()) {
            object().add(name, visitor.result);
        }
    }

    @Override
    public void visitNull() {
        set(JsonNull.INSTANCE);
    }

    @Override
    public void visitString(String value) {
        set(new JsonPrimitive(value));
    }

    @Override
    public void visitBoolean(boolean value) {
        set(new JsonPrimitive(value));
    }

    @Override
    public void visitDouble(double value) {
        set(new JsonPrimitive(value));
    }

    @Override
    public void visitLong(long value) {
        set(new JsonPrimitive(value));
    }

    @Override
    public void visitDateTime(LocalDateTime value) {
        set(new JsonPrimitive(StringDateTimeConverter.format(value)));
    }

    @Override
    public void visitHash(Hash value) {
        JsonVisitor visitor = new JsonVisitor();
        // The hash's visitEntry calls land on the child visitor, so its object holds the entries;
        // object() yields {} for an empty hash.
        value.accept(visitor);
        set(visitor.object());
    }

    @Override
    public void visitSequence(Sequence value) {
        JsonVisitor visitor = new JsonVisitor();
        // The array must be set before visiting so the child's set calls append instead of
        // overwriting result.
        visitor.array = new JsonArray();
        value.accept(visitor);
        set(visitor.array);
    }

    @Override
    public void visitGeoPoint(GeoPoint value) {
        // Coordinates are written as JSON numbers under fixed member names.
        JsonObject point = new JsonObject();
        point.addProperty("latitude", value.getLatitude());
        point.addProperty("longitude", value.getLongitude());
        set(point);
    }
}
