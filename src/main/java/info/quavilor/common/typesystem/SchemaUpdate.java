/*
 * Models schema changes as commands that can be read from JSON, written back to JSON and applied
 * to a list of class specifications. fromJson turns a JSON array into a BulkUpdate and a JSON
 * object into the subclass named by its "operation" key, and toJson writes the same shape back.
 * apply checks the change against the current schema and throws SchemaNotCompatible when it breaks
 * a rule; otherwise it hands the change to a SchemaMutator. Larger updates are built from smaller
 * ones: merging an existing class runs UpdateValidationCode, UpdateMetadata and AddField, and an
 * existing field runs UpdateFieldMetadata and then ReorderField.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.SchemaUpdateSample;
import info.quavilor.pluggable.SchemaMutator;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

@Sample(SchemaUpdateSample.class)
public abstract class SchemaUpdate {

  private final Bucket bucket;

  /**
   * The constant names are the wire format: toJson writes getOperation().name() and fromJson reads
   * them back with valueOf. Renaming a constant therefore changes the JSON that is accepted, and
   * an unknown name makes valueOf throw IllegalArgumentException.
   */
  public static enum Operation {
    bulk, addClass, deleteClass, addField, renameField, deleteField,
    reorderField, upcastField, updateClassAcl, updateValidationCode, updateMetadata, updateFieldMetadata
  }

  /**
   * An array always becomes a BulkUpdate. An object without an "operation" key is read entirely as
   * a class specification. Neither addClass nor bulk has its own case, so both fall through to the
   * default AddClass branch.
   */
  public static SchemaUpdate fromJson(JsonElement json) {
    if (json.isJsonArray()) {
      return BulkUpdate.fromJson(json.getAsJsonArray());
    }
    JsonObject obj = json.getAsJsonObject();

    // a missing operation means the whole object is a class specification
    Operation operation = obj.has("operation") ? Operation.valueOf(obj.get("operation").getAsString())
            : Operation.addClass;
    switch (operation) {
      case addField:
        return AddField.fromJson(obj);
      case renameField:
        return RenameField.fromJson(obj);
      case deleteField:
        return DeleteField.fromJson(obj);
      case reorderField:
        return ReorderField.fromJson(obj);
      case upcastField:
        return UpcastField.fromJson(obj);
      case updateClassAcl:
        return UpdateClassAcl.fromJson(obj);
      case updateValidationCode:
        return UpdateValidationCode.fromJson(obj);
      case updateMetadata:
        return UpdateMetadata.fromJson(obj);
      case updateFieldMetadata:
        return UpdateFieldMetadata.fromJson(obj);
      case deleteClass:
        return DeleteClass.fromJson(obj);
      default:
        return AddClass.fromJson(obj);
    }
  }

  protected SchemaUpdate(Bucket bucket) {
    // The bucket is stored in its getAsDB form, so later equality checks compare normalized
    // buckets. A null bucket stays null; BulkUpdate passes null when its updates target different
    // buckets.
    this.bucket = bucket != null ? bucket.getAsDB() : null;
  }

  public Bucket getBucket() {
    return bucket;
  }

  public abstract Operation getOperation();

  public abstract void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible;

  /**
   * The base JSON holds the operation name and the bucket in its getAsSchema path form. Subclasses
   * take this object from super.toJson() and add their own keys. BulkUpdate and AddClass build
   * their JSON without calling this method, so it never runs for a bulk whose bucket is null.
   */
  public JsonElement toJson() {
    JsonObject json = new JsonObject();
    json.addProperty("operation", getOperation().name());
    json.addProperty("bucket", this.getBucket().getAsSchema().getPath());
    return json;
  }

  public static class BulkUpdate extends SchemaUpdate {

    private List<SchemaUpdate> updates;

    /**
     * Each array element must be a JSON object, because Gson's getAsJsonObject throws
     * IllegalStateException for anything else. As a result, a nested array inside a bulk is
     * rejected here rather than turned into a nested bulk.
     */
    public static BulkUpdate fromJson(JsonArray json) {
      List<SchemaUpdate> updates = new ArrayList<>(json.size());
      for (JsonElement el : json) {
        updates.add(SchemaUpdate.fromJson(el.getAsJsonObject()));
      }
      return new BulkUpdate(updates);
    }

    public BulkUpdate(List<SchemaUpdate> updates) {
      // the bulk only has a bucket if all contained updates share the same one
      super(!updates.isEmpty() && updates.stream().allMatch(u -> u.getBucket().equals(updates.get(0).getBucket()))
              ? updates.get(0).getBucket() : null);
      // The list is stored as given and is not copied, and getUpdates returns that same list.
      this.updates = updates;
    }

    public List<SchemaUpdate> getUpdates() {
      return updates;
    }

    @Override
    public Operation getOperation() {
      return Operation.bulk;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // Every operation is compared with the first one before any update is applied, so a mixed
      // bulk fails with nothing applied. For example, addField, addField, deleteField throws at
      // the third entry, and the exception carries that entry's bucket. An empty bulk does
      // nothing.
      if (!updates.isEmpty()) {
        Operation operation = updates.get(0).getOperation();
        for (SchemaUpdate update : updates) {
          if (!operation.equals(update.getOperation())) {
            throw new SchemaNotCompatible(update.getBucket(), "Only the same type of schema update can be bulked.");
          }
        }
        // The updates run in list order against the same schema list. If one of them throws, the
        // earlier ones have already reached the mutator.
        for (SchemaUpdate update : updates) {
          update.apply(schema, mutator);
        }
      }
    }

    @Override
    public JsonElement toJson() {
      // The local array shadows the field. It is returned as a bare array, which is exactly what
      // fromJson recognizes through isJsonArray.
      JsonArray updates = new JsonArray();
      for (SchemaUpdate update : getUpdates()) {
        updates.add(update.toJson());
      }
      return updates;
    }
  }

  public static class AddClass extends SchemaUpdate {

    private ClassSpecification classSpecification;

    public static AddClass fromJson(JsonObject json) {
      return new AddClass(ClassSpecification.fromJson(json));
    }

    public AddClass(ClassSpecification classSpecification) {
      super(classSpecification.getBucket());
      this.classSpecification = classSpecification;
    }

    public ClassSpecification getClassSpecification() {
      return classSpecification;
    }

    @Override
    public Operation getOperation() {
      return Operation.addClass;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // The target class is found by comparing buckets, and null means the class is not in the
      // schema yet.
      ClassSpecification currentSpec = schema.stream()
              .filter(s -> s.getBucket().equals(classSpecification.getBucket())).findAny().orElse(null);
      // A class that is not in the schema is created; otherwise it is merged. A native bucket that
      // is not in the schema (a native type or a code bucket) is a reserved name. The ACL is
      // validated before createClass, so an invalid ACL aborts without creating anything.
      if (currentSpec == null) {
        if (this.classSpecification.getBucket().isNative()) {
          throw new SchemaNotCompatible(getBucket(), "The " + getBucket() + " can't be created.");
        }
        UpdateClassAcl.validateAcls(getBucket(), classSpecification.getAcl());
        mutator.createClass(schema, classSpecification);
      } else {
        // A merge never changes the parent class or the embedded flag. Objects.equals treats two
        // null super buckets as equal, so classes with no parent still pass this check.
        if (!Objects.equals(currentSpec.getSuperBucket(), this.classSpecification.getSuperBucket())) {
          throw new SchemaNotCompatible(this.classSpecification.getBucket(), "The parent class has been changed.");
        }
        if (currentSpec.isEmbedded() != this.classSpecification.isEmbedded()) {
          throw new SchemaNotCompatible(this.classSpecification.getBucket(), "The class embedded flag has been changed.");
        }

        // Only the parts the specification actually carries are applied. On this merge path the
        // specification's ACL is neither validated nor passed to the mutator.
        if (this.classSpecification.hasValidationCode()) {
          new UpdateValidationCode(this.classSpecification.getBucket(),
                  this.classSpecification.getValidationCode()).apply(schema, mutator);
        }

        if (this.classSpecification.hasMetadata()) {
          new UpdateMetadata(this.classSpecification.getBucket(),
                  this.classSpecification.getMetadata()).apply(schema, mutator);
        }

        // Each listed field goes through AddField, which creates it if it is new or checks it if
        // it exists. Fields that are in the schema but missing from the specification are left as
        // they are.
        for (ClassFieldSpecification field : this.classSpecification.getFields()) {
          new AddField(this.classSpecification.getBucket(), field).apply(schema, mutator);
        }
      }
    }

    /**
     * This output has no "operation" key, so fromJson reads it back through its default AddClass
     * branch.
     */
    @Override
    public JsonObject toJson() {
      return classSpecification.toJson();
    }
  }

  public static class DeleteClass extends SchemaUpdate {

    public static DeleteClass fromJson(JsonObject json) {
      Bucket cls = Bucket.parse(json.get("bucket").getAsString());
      return new DeleteClass(cls);
    }

    public DeleteClass(Bucket bucket) {
      super(bucket);
    }

    @Override
    public Operation getOperation() {
      return Operation.deleteClass;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // A native bucket can only be dropped through dropNativeClass, and only when
      // DBClass.NATIVE_CLASSES lists it. Any other native bucket is rejected. Buckets that are not
      // native go to dropClass.
      if (getBucket().isNative()) {
        if (!DBClass.NATIVE_CLASSES.containsKey(getBucket())) {
          throw new SchemaNotCompatible(getBucket(), "The " + getBucket() + " can't be dropped.");
        }
        mutator.dropNativeClass(schema, getBucket());
      } else {
        mutator.dropClass(schema, getBucket());
      }
    }

  }

  public static class AddField extends SchemaUpdate {

    private ClassFieldSpecification field;

    public static AddField fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      ClassFieldSpecification field = ClassFieldSpecification.fromJson(json.get("field").getAsJsonObject());
      return new AddField(bucket, field);
    }

    public AddField(Bucket bucket, ClassFieldSpecification field) {
      super(bucket);
      this.field = field;
    }

    public ClassFieldSpecification getClassFieldSpecification() {
      return field;
    }

    @Override
    public Operation getOperation() {
      return Operation.addField;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // The field is found by name inside the class whose bucket equals this update's bucket. The
      // result is null when either the class or the field is missing.
      ClassFieldSpecification current = schema.stream()
              .filter(s -> getBucket().equals(s.getBucket()))
              .flatMap(s -> s.getFields().stream())
              .filter(f -> field.getName().equals(f.getName()))
              .findAny().orElse(null);
      // Only a field that is neither predefined nor already present is created, and log classes
      // refuse even those. Every other field goes to the compatibility checks below.
      if (!DBClass.isPredefined(getBucket(), field.getName()) && current == null) {
        if (getBucket().isLog()) {
          throw new SchemaNotCompatible(getBucket(), field.getName(), "No fields can be added to log classes.");
        }
        mutator.createField(schema, getBucket(), field);
      } else {
        // An existing field must keep its type and every type parameter in the same position.
        // Example: stored parameters [A, B] against requested [A, C] fail at i = 1, and the
        // message reports the 2. field type parameter.
        if (!current.getType().equals(field.getType())) {
          throw new SchemaNotCompatible(getBucket(), field.getName(), "The field type has been changed.");
        }
        Bucket[] fieldTypeParameters = field.getTypeParameters();
        Bucket[] currentTypeParameters = current.getTypeParameters();
        if (fieldTypeParameters.length != currentTypeParameters.length) {
          throw new SchemaNotCompatible(getBucket(), field.getName(), "The generic parameters has been changed.");
        }
        for (int i = 0; i < fieldTypeParameters.length; i++) {
          if (!currentTypeParameters[i].equals(fieldTypeParameters[i])) {
            throw new SchemaNotCompatible(getBucket(), field.getName(), "The " + (i + 1) + ". field type parameter has been changed.");
          }
        }

        // Metadata and order are the only parts of an existing field this path changes. Metadata
        // is written first, then the order.
        new UpdateFieldMetadata(getBucket(), field.getName(), field.getMetadata()).apply(schema, mutator);
        new ReorderField(getBucket(), field.getName(), field.getOrder()).apply(schema, mutator);
      }
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.add("field", field.toJson());
      return json;
    }
  }

  public static class RenameField extends SchemaUpdate {

    private String from;
    private String to;

    public static RenameField fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      String from = json.get("from").getAsString();
      String to = json.get("to").getAsString();
      return new RenameField(bucket, from, to);
    }

    public RenameField(Bucket bucket, String from, String to) {
      super(bucket);
      this.from = from;
      this.to = to;
    }

    public String getFrom() {
      return from;
    }

    public String getTo() {
      return to;
    }

    @Override
    public Operation getOperation() {
      return Operation.renameField;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // The source field must not be predefined, and the new name must not start with an
      // underscore. This method does not check whether the source field exists or whether the new
      // name is already taken.
      if (DBClass.isPredefined(getBucket(), getFrom())) {
        throw new SchemaNotCompatible(getBucket(), getFrom(), "The " + getBucket() + " field " + getFrom()
                + " is protected.");
      }
      if (getTo().startsWith("_")) {
        throw new SchemaNotCompatible(getBucket(), getTo(), "Prefix not allowed.");
      }
      mutator.renameField(schema, getBucket(), getFrom(), to);
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.addProperty("from", from);
      json.addProperty("to", to);
      return json;
    }
  }

  public static class DeleteField extends SchemaUpdate {

    private String name;

    public static DeleteField fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      String name = json.get("name").getAsString();
      return new DeleteField(bucket, name);
    }

    public DeleteField(Bucket bucket, String name) {
      super(bucket);
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public Operation getOperation() {
      return Operation.deleteField;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // Predefined fields can never be dropped through this update.
      if (DBClass.isPredefined(getBucket(), getName())) {
        throw new SchemaNotCompatible(getBucket(), getName(), "The " + getBucket() + " field " + getName()
                + " is protected.");
      }
      mutator.dropField(schema, getBucket(), getName());
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.addProperty("name", name);
      return json;
    }
  }

  public static class ReorderField extends SchemaUpdate {

    private String name;
    private int order;

    public static ReorderField fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      String name = json.get("name").getAsString();
      int order = json.get("order").getAsInt();
      return new ReorderField(bucket, name, order);
    }

    public ReorderField(Bucket bucket, String name, int order) {
      super(bucket);
      this.name = name;
      this.order = order;
    }

    public String getName() {
      return name;
    }

    public int getOrder() {
      return order;
    }

    @Override
    public Operation getOperation() {
      return Operation.reorderField;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // A predefined hidden field is skipped silently rather than rejected. That is why AddField
      // can call this for such a field without an error.
      if (!DBClass.isPredefinedAndHidden(getBucket(), getName())) {
        mutator.reorderField(schema, getBucket(), name, order);
      }
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.addProperty("name", name);
      json.addProperty("order", order);
      return json;
    }
  }

  public static class UpdateFieldMetadata extends SchemaUpdate {

    private String name;
    private Map<String, String> metadata;

    public static UpdateFieldMetadata fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      String name = json.get("name").getAsString();
      Map<String, String> metadata = ClassSpecification.jsonObjectToStringMap(json.get("metadata").getAsJsonObject());
      return new UpdateFieldMetadata(bucket, name, metadata);
    }

    public UpdateFieldMetadata(Bucket bucket, String name, Map<String, String> metadata) {
      super(bucket);
      this.name = name;
      this.metadata = metadata;
    }

    public String getName() {
      return name;
    }

    public Map<String, String> getMetadata() {
      return metadata;
    }

    @Override
    public Operation getOperation() {
      return Operation.updateFieldMetadata;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // There is no predefined-field check here, so this also runs for predefined fields reached
      // through AddField.
      mutator.updateFieldMetadata(schema, getBucket(), name, metadata);
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.addProperty("name", name);
      json.add("metadata", ClassSpecification.stringMapToJsonObject(metadata));
      return json;
    }
  }

  public static class UpcastField extends SchemaUpdate {

    private String name;
    private Bucket type;
    private Bucket[] typeParameters;

    public static UpcastField fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      String name = json.get("name").getAsString();
      // The parsed array holds the field type first and its type parameters after it. For example,
      // a three-element result gives types[0] as the type and two parameters. toJson joins them
      // back into a string with createClassString.
      Bucket[] types = ClassFieldSpecification.parseTypeString(json.get("type").getAsString());
      return new UpcastField(bucket, name, types[0], Arrays.copyOfRange(types, 1, types.length));
    }

    /**
     * When no parameters are passed, the varargs array is empty rather than null.
     */
    public UpcastField(Bucket bucket, String name, Bucket type, Bucket... typeParameters) {
      super(bucket);
      this.name = name;
      this.type = type;
      this.typeParameters = typeParameters;
    }

    public String getName() {
      return name;
    }

    public Bucket getType() {
      return type;
    }

    @Override
    public Operation getOperation() {
      return Operation.upcastField;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      if (DBClass.isPredefined(getBucket(), getName())) {
        throw new SchemaNotCompatible(getBucket(), getName(), "The " + getBucket() + " field " + getName()
                + " is protected.");
      }
      mutator.upcastField(schema, getBucket(), name, type, typeParameters);
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.addProperty("name", name);
      json.addProperty("type", ClassFieldSpecification.createClassString(type, typeParameters));
      return json;
    }
  }

  public static class UpdateClassAcl extends SchemaUpdate {

    private BucketAcl acl;

    public static UpdateClassAcl fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      BucketAcl acl = BucketAcl.fromJson(json.get("acl"));
      return new UpdateClassAcl(bucket, acl);
    }

    public UpdateClassAcl(Bucket bucket, BucketAcl acl) {
      super(bucket);
      this.acl = acl;
    }

    public BucketAcl getAcl() {
      return acl;
    }

    @Override
    public Operation getOperation() {
      return Operation.updateClassAcl;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      // The ACL is validated before updateAcl, so an invalid ACL is rejected before the mutator is
      // called.
      validateAcls(getBucket(), getAcl());
      mutator.updateAcl(schema, getBucket(), getAcl());
    }

    /**
     * Eight permissions are checked in a fixed order, and the first invalid one throws with a
     * message naming it. AddClass uses this same check before it creates a class.
     */
    static void validateAcls(Bucket bucket, BucketAcl newAcls) throws SchemaNotCompatible {
      if (!validatePermissions(bucket, newAcls, BaseBucketAcl::getLoadPermission)) {
        throw new SchemaNotCompatible(bucket, "Load permissions aren't valid.");
      }
      if (!validatePermissions(bucket, newAcls, BaseBucketAcl::getQueryPermission)) {
        throw new SchemaNotCompatible(bucket, "Query permissions aren't valid.");
      }
      if (!validatePermissions(bucket, newAcls, BaseBucketAcl::getInsertPermission)) {
        throw new SchemaNotCompatible(bucket, "Insert permissions aren't valid.");
      }
      if (!validatePermissions(bucket, newAcls, BaseBucketAcl::getUpdatePermission)) {
        throw new SchemaNotCompatible(bucket, "Update permissions aren't valid.");
      }
      if (!validatePermissions(bucket, newAcls, BaseBucketAcl::getDeletePermission)) {
        throw new SchemaNotCompatible(bucket, "Delete permissions aren't valid.");
      }
      if (!validatePermissions(bucket, newAcls, BucketAcl::getSchemaAddPermission)) {
        throw new SchemaNotCompatible(bucket, "Schema add permissions aren't valid.");
      }
      if (!validatePermissions(bucket, newAcls, BucketAcl::getSchemaSubclassPermission)) {
        throw new SchemaNotCompatible(bucket, "Schema subclass permissions aren't valid.");
      }
      if (!validatePermissions(bucket, newAcls, BucketAcl::getSchemaReplacePermission)) {
        throw new SchemaNotCompatible(bucket, "Schema replace permissions aren't valid.");
      }
    }


    /**
     * Any permission is valid unless it denies all. The exception is a native class whose own ACL
     * denies all for this permission: there the new value may only stay deny-all or equal the
     * default ACL's value. Example: for a native class that denies inserts, a deny-all insert
     * permission and the default insert permission return true, and any other value returns false.
     */
    static boolean validatePermissions(Bucket bucket, BucketAcl newAcls, Function<BucketAcl, Permission> accessor) {
      DBClass nativeClass = DBClass.NATIVE_CLASSES.get(bucket);

      Permission permissionUpdate = accessor.apply(newAcls);
      if (nativeClass == null) {
        return !permissionUpdate.isDenyAll();
      }
      Permission predefinedPermission = accessor.apply(nativeClass.getAcl());
      if (!predefinedPermission.isDenyAll()) {
        return !permissionUpdate.isDenyAll();
      }
      // a native class that denies all may only stay denied or be reset to the default
      if (permissionUpdate.isDenyAll()) {
        return true;
      }
      Permission defaultPermission = accessor.apply(BucketAcl.createDefault());
      if (defaultPermission.equals(permissionUpdate)) {
        return true;
      }
      return false;
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.add("acl", acl.toJson());
      return json;
    }

  }

  public static class UpdateValidationCode extends SchemaUpdate {

    private String validationCode;

    public static UpdateValidationCode fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      JsonElement jsonValidationCode = json.get("validationCode");
      // A JSON null becomes a null validation code. Gson's addProperty writes a null string back
      // as JSON null, so the null survives a round trip through toJson.
      String validationCode = jsonValidationCode.isJsonNull() ? null : jsonValidationCode.getAsString();
      return new UpdateValidationCode(bucket, validationCode);
    }

    public UpdateValidationCode(Bucket bucket, String validationCode) {
      super(bucket);
      this.validationCode = validationCode;
    }

    public String getValidationCode() {
      return validationCode;
    }

    @Override
    public Operation getOperation() {
      return Operation.updateValidationCode;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      mutator.updateValidationCode(schema, getBucket(), getValidationCode());
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.addProperty("validationCode", validationCode);
      return json;
    }
  }

  public static class UpdateMetadata extends SchemaUpdate {

    private Map<String, String> metadata;

    public static UpdateMetadata fromJson(JsonObject json) {
      Bucket bucket = Bucket.parse(json.get("bucket").getAsString());
      JsonElement jsonMetadata = json.get("metadata");
      // The metadata must be a JSON object. It is converted to a string map with the same
      // ClassSpecification helper pair that toJson uses to write it back.
      Map<String, String> metadata = ClassSpecification.jsonObjectToStringMap(jsonMetadata.getAsJsonObject());
      return new UpdateMetadata(bucket, metadata);
    }

    public UpdateMetadata(Bucket bucket, Map<String, String> metadata) {
      super(bucket);
      this.metadata = metadata;
    }

    public Map<String, String> getMetadata() {
      return metadata;
    }

    @Override
    public Operation getOperation() {
      return Operation.updateMetadata;
    }

    @Override
    public void apply(List<ClassSpecification> schema, SchemaMutator mutator) throws SchemaNotCompatible {
      mutator.updateMetadata(schema, getBucket(), metadata);
    }

    @Override
    public JsonObject toJson() {
      JsonObject json = super.toJson().getAsJsonObject();
      json.add("metadata", ClassSpecification.stringMapToJsonObject(metadata));
      return json;
    }
  }

}
