/*
 * Describes an index as an ordered list of keys plus a unique flag and a drop flag. It can be
 * built from explicit keys or from a single class field. It converts to and from a JSON object
 * with members unique, drop and keys, where each key is handled by QuavilorIndexKey.
 */
package info.quavilor.predefined;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.error.SyntaxError;
import info.quavilor.common.sample.QuavilorIndexSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.types.data.DBClassField;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

@Sample(QuavilorIndexSample.class)
public class QuavilorIndex {
  /**
   * Defines the fields used for index creation. If more than one field is provided a compound index is created.
   */
  private final List<QuavilorIndexKey> keys;
  /**
   * If {@code true} the index is unique and the {@code keys} can only occur once in the collection.
   */
  private final boolean isUnique;
  /**
   * Carried through toJson and fromJson; constructors without this argument set it false.
   */
  private final boolean drop;


  public QuavilorIndex(List<QuavilorIndexKey> keys, boolean isUnique) {
    this(keys, isUnique, false);
  }

  /**
   * The varargs constructors wrap the array in a fixed-size list, so keys cannot be added or
   * removed later.
   */
  public QuavilorIndex(QuavilorIndexKey... keys) {
    this(Arrays.asList(keys), false, false);
  }

  public QuavilorIndex(boolean isUnique, QuavilorIndexKey... keys) {
    this(Arrays.asList(keys), isUnique, false);
  }

  public QuavilorIndex(List<QuavilorIndexKey> keys, boolean isUnique, boolean drop) {
    this.keys = Objects.requireNonNull(keys);
    this.isUnique = isUnique;
    this.drop = drop;
  }

  public QuavilorIndex(DBClassField field, boolean isUnique) {
    this(field, isUnique, false);
  }

  public QuavilorIndex(DBClassField field, boolean isUnique, boolean drop) {
    Objects.requireNonNull(field);
    this.isUnique = isUnique;
    this.keys = new LinkedList<>();
    this.drop = drop;

    final QuavilorIndexKey.IndexType type;
    // A geopoint-typed field gets a geo key; every other type gets an ascending key on the field
    // name.
    if (field.getType().getBucket().equals(Bucket.GEOPOINT)) {
      type = QuavilorIndexKey.IndexType.GEO;
    } else {
      type = QuavilorIndexKey.IndexType.ASC;
    }

    keys.add(new QuavilorIndexKey(field.getName(), type));
  }

  public QuavilorIndex(DBClassField field) {
    this(field, false);
  }

  public List<QuavilorIndexKey> getKeys() {
    return keys;
  }

  public boolean isUnique() {
    return isUnique;
  }

  /**
   * A single key is a plain index; two or more keys make a compound one.
   */
  public boolean isCompound() {
    return getKeys().size() > 1;
  }

  public boolean isDrop(){
    return drop;
  }

  /**
   * Produces the exact member names fromJson reads, so its output converts back.
   */
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.addProperty("unique", isUnique());
    json.addProperty("drop", isDrop());
    JsonArray keys = new JsonArray();
    getKeys().forEach(o -> keys.add(o.toJson()));
    json.add("keys", keys);
    return json;
  }

  /**
   * Needs keys, unique and drop all present. An empty keys array raises SyntaxError, while a
   * missing member fails with a NullPointerException when it is read.
   */
  public static QuavilorIndex fromJson(JsonElement jsonElement) throws SyntaxError {
    JsonObject json = jsonElement.getAsJsonObject();
    JsonArray jsonKeys = json.getAsJsonArray("keys");

    if (jsonKeys.size() == 0) {
      throw new SyntaxError("Keys array is empty");
    }
    List<QuavilorIndexKey> keys = new LinkedList<>();
    jsonKeys.forEach(o -> keys.add(QuavilorIndexKey.fromJson(o.getAsJsonObject())));
    return new QuavilorIndex(keys, json.getAsJsonPrimitive("unique").getAsBoolean(), json.getAsJsonPrimitive("drop").getAsBoolean());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    QuavilorIndex that = (QuavilorIndex) o;

    if (isUnique != that.isUnique) return false;
    return keys.equals(that.keys);

  }

  /**
   * Combines the same two fields that equals compares: 31 times the keys' hash, plus 1 if unique,
   * else 0.
   */
  @Override
  public int hashCode() {
    int result = keys.hashCode();
    result = 31 * result + (isUnique ? 1 : 0);
    return result;
  }
}
