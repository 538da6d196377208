/*
 * Describes one class in a schema: its bucket, optional parent class, access rules, metadata and
 * fields. Fields are attached once through init. Init merges the parent's name-to-field map with
 * this class's own fields, numbers the new fields after the parent's, and gathers every read-only
 * field. Lookups by name and size go through that merged map, while getFields lists only the
 * fields declared here. Instances are made through the OObjectConstructor passed at construction.
 */
package info.quavilor.predefined;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.SchemaFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QuavilorClass implements DBClass, SchemaFactory.DbClassInit<QuavilorClassField> {

  private final Bucket bucket;

  private final QuavilorClass superSchema;

  private final boolean embedded;

  private final BucketAcl acl;

  private final OObjectConstructor constructor;

  private final Map<String, String> metadata;

  /**
   * Null until init runs, so size, hasField, getField and getAllFields fail before then.
   */
  private Map<String, QuavilorClassField> fieldMap;

  private List<QuavilorClassField> fields;

  private String validationCode;

  private List<QuavilorClassField> readOnlyFields;

  /**
   * Does not attach fields, so the caller must call init once afterwards.
   */
  public QuavilorClass(QuavilorClass superSchema, Bucket bucket, boolean embedded, BucketAcl acl, OObjectConstructor constructor, String validationCode, Map<String, String> metadata) {
    this.bucket = bucket;
    this.superSchema = superSchema;
    this.acl = acl;
    this.embedded = embedded;
    this.constructor = constructor;
    this.validationCode = validationCode;
    this.metadata = metadata;
  }

  /**
   * Builds a non-embedded class with a parent. It leaves the constructor, validation code and
   * metadata null, so newInstance cannot be used on it.
   */
  public QuavilorClass(QuavilorClass superSchema, Bucket bucket, BucketAcl acl, QuavilorClassField... fields) {
    this(superSchema, bucket, false, acl, null, null, null);
    if (fields != null)
      init(fields);
  }

  /**
   * Builds a class with no parent, marked embedded.
   */
  public QuavilorClass(Bucket bucket, BucketAcl acl, QuavilorClassField... fields) {
    this(null, bucket, true, acl, null, null, null);
    if (fields != null)
      init(fields);
  }

  @Override
  public void init(QuavilorClassField[] fields) {
    Objects.requireNonNull(fields);
    // A class can be initialized only once; later calls throw.
    if (this.fields != null)
      throw new IllegalStateException("The fields are already initialized.");
    this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    readOnlyFields = new ArrayList<>();

    Map<String, QuavilorClassField> fieldMap;
    // Starts from a copy of the parent's merged map, so inherited fields keep their order and
    // inherited read-only fields are collected first. The parent must already be initialized.
    if (getSuperClass() != null) {
      fieldMap = new LinkedHashMap<>(getSuperClass().getFieldMap());
    } else {
      fieldMap = new LinkedHashMap<>();
    }
    fieldMap.forEach((name, field) -> {
      if (field.isReadOnly()) {
        readOnlyFields.add(field);
      }
    });

    // Positions continue after the parent's field count. With a parent of 3 fields, two own fields
    // get positions 3 and 4, and size becomes 5. A field whose name matches an inherited one
    // replaces it at the inherited slot in the map but still takes the next position, and size
    // then does not grow.
    int size = getSuperClass() == null ? 0 : getSuperClass().size();
    for (QuavilorClassField field : fields) {
      if (field.isReadOnly()) {
        readOnlyFields.add(field);
      }
      // Throws if the field was already placed, so one field object cannot serve two classes.
      field.init(size++);
      fieldMap.put(field.getName(), field);
    }
    this.fieldMap = Collections.unmodifiableMap(fieldMap);
  }

  public OObjectConstructor getConstructor() {
    return constructor;
  }

  @Override
  public OObject newInstance(ObjectRef ref, ObjectAcl acl) {
    // A null reference yields a null id and version, leaving their handling to the constructor.
    return getConstructor().newInstance(this, ref == null ? null : ref.getId(), ref == null ? null : ref.getVersion(), acl);
  }

  @Override
  public BucketAcl getAcl() {
    return acl;
  }

  @Override
  public boolean isEmbedded() {
    return embedded;
  }

  @Override
  public Bucket getBucket() {
    return bucket;
  }

  @Override
  public QuavilorClass getSuperClass() {
    return superSchema;
  }

  @Override
  public int size() {
    return getFieldMap().size();
  }

  @Override
  public boolean hasField(String name) {
    return getFieldMap().containsKey(name);
  }

  @Override
  public QuavilorClassField getField(String name) {
    return getFieldMap().get(name);
  }

  @Override
  public Collection<QuavilorClassField> getFields() {
    // Holds only the fields declared here, in the given order; getAllFields puts the inherited
    // ones first.
    return fields;
  }

  public Map<String, QuavilorClassField> getFieldMap() {
    return fieldMap;
  }

  @Override
  public Collection<QuavilorClassField> getAllFields() {
    return getFieldMap().values();
  }

  @Override
  public String getValidationCode() {
    return validationCode;
  }

  @Override
  public String toString() {
    return "schema " + getBucket() + '[' + size() + ']';
  }

  @Override
  public Collection<QuavilorClassField> getReadOnlyFields() {
    return readOnlyFields;
  }

  @Override
  public Map<String, String> getMetadata() {
    return metadata;
  }

  public interface OObjectConstructor {
    OObject newInstance(QuavilorClass schemaClass, ObjectId id, Version version, ObjectAcl acl);
  }

}
