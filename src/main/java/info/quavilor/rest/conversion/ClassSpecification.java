/*
 * Describes one class of the schema and converts it to and from JSON, with its fields held by
 * ClassFieldSpecification. toJson writes the fields as an object keyed by field name. fromJson
 * reads each entry back through ClassFieldSpecification.fromJson and fills in a default
 * superclass. filtered builds copies without the hidden fields. equals compares every member,
 * while hashCode uses only the bucket and the fields.
 */
package info.quavilor.rest.conversion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.sample.ClassSpecificationSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A class of the schema as data. In JSON: {"class": "/db/Name", "superClass": "/db/Object", "acl":
 * {..}, "embedded": false, "validationCode": "..", "metadata": {..}, "fields": {"name": {..}}};
 * superClass, validationCode and metadata are left out when absent.
 */
@Sample(ClassSpecificationSample.class)
public class ClassSpecification {

    private final Bucket superBucket;
    private final Bucket bucket;
    private final BucketAcl acl;
    private final boolean embedded;
    private final String validationCode;
    private final Map<String, String> metadata;
    private final List<ClassFieldSpecification> fields;

    /**
     * A null acl is the default ACL.
     */
    public ClassSpecification(Bucket superBucket, Bucket bucket, BucketAcl acl, boolean embedded, String validationCode,
                              Map<String, String> metadata, ClassFieldSpecification... fields) {
        this.superBucket = superBucket;
        this.bucket = bucket;
        // A null acl is replaced, so toJson always writes an "acl" member and equals can call
        // acl.equals directly.
        this.acl = acl != null ? acl : BucketAcl.createDefault();
        this.embedded = embedded;
        this.validationCode = validationCode;
        this.metadata = metadata;
        // The list keeps the given field order, which both toJson and equals depend on. The
        // unmodifiable wrapper blocks changes made through getFields.
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public Bucket getSuperBucket() {
        return superBucket;
    }

    public Bucket getBucket() {
        return bucket;
    }

    public BucketAcl getAcl() {
        return acl;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public boolean hasValidationCode() {
        return validationCode != null;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public boolean hasMetadata() {
        return metadata != null;
    }

    public Collection<ClassFieldSpecification> getFields() {
        return fields;
    }

    /**
     * This class without its hidden fields.
     */
    public ClassSpecification filtered() {
        // The copy keeps this object's acl, validation code and metadata map, and drops only
        // fields whose names start with "_".
        return new ClassSpecification(superBucket, bucket, acl, embedded, validationCode, metadata,
                fields.stream().filter(field -> !field.isHidden()).toArray(ClassFieldSpecification[]::new));
    }

    /**
     * The classes without their hidden fields, in a new list.
     */
    public static List<ClassSpecification> filtered(List<ClassSpecification> specifications) {
        return specifications.stream().map(ClassSpecification::filtered).collect(Collectors.toList());
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("class", bucket.getPath());
        if (superBucket != null) {
            json.addProperty("superClass", superBucket.getPath());
        }
        json.add("acl", acl.toJson());
        json.addProperty("embedded", embedded);
        if (validationCode != null) {
            json.addProperty("validationCode", validationCode);
        }
        if (metadata != null) {
            json.add("metadata", stringMapToJsonObject(metadata));
        }
        JsonObject jsonFields = new JsonObject();
        // JsonObject.add replaces an existing key, so if two fields share a name only the later
        // one is written.
        for (ClassFieldSpecification field : fields) {
            jsonFields.add(field.getName(), field.toJson());
        }
        json.add("fields", jsonFields);
        return json;
    }

    /**
     * Reads toJson's form. Class paths may also be given as bare names or schema paths, and a
     * field's name may be left to its key.
     */
    public static ClassSpecification fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        JsonElement superClass = object.get("superClass");
        JsonElement acl = object.get("acl");
        JsonElement embedded = object.get("embedded");
        JsonElement validationCode = object.get("validationCode");
        JsonElement metadata = object.get("metadata");

        JsonElement jsonFields = object.get("fields");
        ClassFieldSpecification[] fields = new ClassFieldSpecification[0];
        if (!isNull(jsonFields)) {
            fields = jsonFields.getAsJsonObject().entrySet().stream().map(entry -> {
                JsonObject field = entry.getValue().getAsJsonObject();
                // A "name" member inside the field wins over the key. The copy adds the key as the
                // name without changing the caller's JSON tree.
                if (!field.has("name")) {
                    field = field.deepCopy();
                    field.addProperty("name", entry.getKey());
                }
                return ClassFieldSpecification.fromJson(field);
            }).toArray(ClassFieldSpecification[]::new);
        }

        // A class given without superClass extends Object, as all non-embedded classes do.
        Bucket bucket = Bucket.parse(object.get("class").getAsString()).getAsDB();
        // An absent or null "embedded" member means false.
        boolean isEmbedded = !isNull(embedded) && embedded.getAsBoolean();
        // An explicit superClass is always used. Otherwise embedded classes and Object itself get
        // null, which toJson then leaves out, and every other class gets Object.
        Bucket superBucket = !isNull(superClass) ? Bucket.parse(superClass.getAsString()).getAsDB()
                : isEmbedded || bucket.equals(Bucket.OBJECT) ? null : Bucket.OBJECT;
        return new ClassSpecification(superBucket, bucket,
                isNull(acl) ? null : BucketAcl.fromJson(acl),
                isEmbedded,
                isNull(validationCode) ? null : validationCode.getAsString(),
                isNull(metadata) ? null : jsonObjectToStringMap(metadata.getAsJsonObject()),
                fields);
    }

    /**
     * JSON nulls become null values; other values their string form.
     */
    public static Map<String, String> jsonObjectToStringMap(JsonObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // For example, {"a": 1, "b": null} gives a->"1" and b->null. A nested object or array
            // makes Gson's getAsString throw.
            map.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
        }
        return map;
    }

    /**
     * Null gives null.
     */
    public static JsonObject stringMapToJsonObject(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        // Gson stores a null String value as JSON null, so null values survive the round trip
        // through jsonObjectToStringMap.
        map.forEach(json::addProperty);
        return json;
    }

    /**
     * Treats an absent member and an explicit JSON null alike; ClassFieldSpecification uses it
     * too.
     */
    static boolean isNull(JsonElement json) {
        return json == null || json.isJsonNull();
    }

    /**
     * By content, as StateService.compareAndSwapSchema compares stored schemas.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassSpecification that = (ClassSpecification) o;
        // Fields are compared as a list, so the same fields in a different order make two
        // specifications unequal.
        return embedded == that.embedded && Objects.equals(superBucket, that.superBucket) && Objects.equals(bucket, that.bucket)
                && acl.equals(that.acl) && Objects.equals(validationCode, that.validationCode)
                && Objects.equals(metadata, that.metadata) && fields.equals(that.fields);
    }

    @Override
    public int hashCode() {
        // Bucket and fields are a subset of what equals compares, so equal specifications hash
        // alike.
        return Objects.hash(bucket, fields);
    }
}
