/*
 * Collects class specifications keyed by bucket and checks each change against the current state,
 * then turns them into schema objects through the injected SchemaFactory. Each class's own data
 * (super bucket, ACL, embedded flag, metadata), its fields and its validation code are kept in
 * separate maps, and the public mutator methods update these maps. createSchema builds each class
 * after its superclass, then fills in fields from the top of the hierarchy down. Native types are
 * registered in the constructor, and classes built later are added to the same map.
 */
package info.quavilor.common.typesystem;

import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.pluggable.BackendTypeProvider;
import info.quavilor.pluggable.SchemaMutator;
import info.quavilor.pluggable.SchemaVerifier;
import info.quavilor.pluggable.SchemaVerifierProvider;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.DBType;
import info.quavilor.pluggable.types.data.SchemaFactory;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.conversion.ClassSpecificationBuilder;
import info.quavilor.rest.util.ClassUtil;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * C must be both a DBClass and a DbClassInit of F, because built classes get their fields later
 * through init.
 */
public class SchemaBuilder<C extends DBClass & SchemaFactory.DbClassInit<F>, F extends DBClassField>
        implements SchemaMutator {

    /**
     * Holds the native types from the constructor, and after createSchema also every built class.
     * createSchema returns this map itself.
     */
    private final HashMap<Bucket, DBSchema> schema = new HashMap<>();
    /**
     * Class data per bucket, without fields. The validation code slot is always stored as null
     * here, because the code lives in classValidationCode.
     */
    private final Map<Bucket, ClassSpecification> classSpecifications = new HashMap<>();
    /**
     * Each set is a TreeSet ordered by FieldComparator. Fields are never changed in place: they
     * are removed and re-added so the tree stays sorted. initSchemaFields removes a bucket's entry
     * once that class has its fields, so later field calls on that bucket fail with "Does not
     * exists."
     */
    private final Map<Bucket, SortedSet<ClassFieldSpecification>> classFieldSpecifications = new HashMap<>();
    private final Map<Bucket, String> classValidationCode = new HashMap<>();

    private final SchemaFactory<C, F> schemaFactory;
    private final Class<?> schemaFieldClass;
    private final SchemaVerifierProvider schemaVerifierProvider;
    private final BackendTypeProvider backendTypeProvider;
    /**
     * A key mapped to null means the class is still being built. createSchema(Bucket) uses this to
     * reject a superclass cycle.
     */
    private final HashMap<Bucket, C> createdClasses = new HashMap<>();

    public SchemaBuilder(SchemaFactory<C, F> schemaFactory, SchemaVerifierProvider schemaVerifierProvider, BackendTypeProvider backendTypeProvider) {
        this.schemaFactory = schemaFactory;
        // Reads the second generic argument of the factory's class as implemented from
        // SchemaFactory, which is the runtime class of F. initSchemaFields needs it to make a
        // typed array.
        this.schemaFieldClass = ClassUtil.getGenericArguments(SchemaFactory.class, schemaFactory.getClass())[1];
        this.schemaVerifierProvider = schemaVerifierProvider;
        this.backendTypeProvider = backendTypeProvider;
        //register native types
        for (DBType type : DBType.NATIVE_TYPES.values())
            schema.put(type.getBucket(), createNativeType(type));
    }

    private <T> DBType createNativeType(DBType type) {
        DBType parentType = null;
        if (type.getParentType() != null) {
            // The parent is looked up among the types already registered, so the factory gets the
            // built parent and not the static descriptor.
            parentType = (DBType) schema.get(type.getParentType().getBucket());
            if (parentType == null)
                throw new RuntimeException("Parent type " + type.getParentType() + " is not defined.");
        }

        return schemaFactory.createType(type.getBucket(), type.getNativeClass(), type.isSimple(),
                type.getDefaultValue(), parentType, type.getParametrizationValidator());
    }

    /**
     * Merges rather than replaces. A new bucket goes through createClass. For a known bucket, the
     * ACL, validation code and metadata are reapplied, unknown fields are created, and known
     * fields only get their order updated. Their type, flags and metadata are left as they are.
     */
    public SchemaBuilder<C, F> add(ClassSpecification specification) {
        try {
            ClassSpecification current = classSpecifications.get(specification.getBucket());
            if (current == null)
                createClass(null, specification);
            else {
                updateAcl(null, specification.getBucket(), specification.getAcl());
                updateValidationCode(null, specification.getBucket(), specification.getValidationCode());
                updateMetadata(null, specification.getBucket(), specification.getMetadata());
                for (ClassFieldSpecification field : specification.getFields()) {
                    if (classFieldSpecifications.get(specification.getBucket()).stream()
                            .noneMatch(f -> field.getName().equals(f.getName())))
                        createField(null, specification.getBucket(), field);
                    else
                        reorderField(null, specification.getBucket(), field.getName(), field.getOrder());
                }
            }
        } catch (SchemaNotCompatible schemaNotCompatible) {
            // Turns the checked error into an unchecked one. In addAll the first failure stops the
            // loop, and the specs before it stay applied.
            throw new RuntimeException(schemaNotCompatible);
        }

        return this;
    }

    public SchemaBuilder<C, F> addAll(List<ClassSpecification> specifications) {
        for (ClassSpecification classSpecification : specifications)
            add(classSpecification);
        return this;
    }

    @Override
    public void mutate(List<ClassSpecification> schema, SchemaUpdate update) throws SchemaNotCompatible {
        addAll(schema);

        update.apply(schema, this);
    }

    @Override
    public void createClass(List<ClassSpecification> schema, ClassSpecification spec) throws SchemaNotCompatible {
        Bucket bucket = spec.getBucket();

        ClassSpecification currentClass = classSpecifications.get(bucket);
        if (currentClass != null)
            throw new SchemaNotCompatible(currentClass.getBucket(), "The class exists already.");
        String backendName;
        if (spec.hasMetadata()) {
            // A "backendType" metadata entry overrides the provider's choice. BackendType.valueOf
            // throws IllegalArgumentException if the name is not one of its constants.
            backendName = spec.getMetadata().getOrDefault("backendType", backendTypeProvider.provideBackend(bucket).name());
        } else {
            backendName = backendTypeProvider.provideBackend(bucket).name();
        }
        if (!schemaVerifierProvider.getVerifier(BackendType.valueOf(backendName)).verifyBucketName(bucket))
            throw new SchemaNotCompatible(bucket, "Invalid Class Name");

        // Stores a bare copy with no ACL, validation code or fields. Those are then added through
        // the same mutators, so they pass the same checks as later updates.
        classSpecifications.put(bucket, new ClassSpecification(spec.getSuperBucket(), spec.getBucket(), null, spec.isEmbedded(), null, spec.getMetadata()));
        // Each class gets its own comparator, because whether a field is predefined and hidden
        // depends on the bucket.
        classFieldSpecifications.put(bucket, new TreeSet<>(new FieldComparator(bucket)));
        updateAcl(schema, bucket, spec.getAcl());
        if (spec.hasValidationCode())
            updateValidationCode(schema, bucket, spec.getValidationCode());
        if (spec.hasMetadata())
            updateMetadata(schema, bucket, spec.getMetadata());

        for (ClassFieldSpecification f : spec.getFields())
            createField(schema, bucket, f);
    }

    @Override
    public void updateAcl(List<ClassSpecification> schema, Bucket bucket, BucketAcl acl) throws SchemaNotCompatible {
        ClassSpecification currentClass = classSpecifications.get(bucket);
        if (currentClass == null)
            throw new SchemaNotCompatible(bucket, "Does not exists.");
        // The existing ACL is merged with the given one permission by permission.
        BucketAcl currentAcl = currentClass.getAcl();
        BucketAcl updatedAcl = new BucketAcl(
                updatePermission(currentAcl.getLoadPermission(), acl.getLoadPermission()),
                updatePermission(currentAcl.getUpdatePermission(), acl.getUpdatePermission()),
                updatePermission(currentAcl.getInsertPermission(), acl.getInsertPermission()),
                updatePermission(currentAcl.getDeletePermission(), acl.getDeletePermission()),
                updatePermission(currentAcl.getQueryPermission(), acl.getQueryPermission()),
                updatePermission(currentAcl.getSchemaAddPermission(), acl.getSchemaAddPermission()),
                updatePermission(currentAcl.getSchemaReplacePermission(), acl.getSchemaReplacePermission()),
                updatePermission(currentAcl.getSchemaSubclassPermission(), acl.getSchemaSubclassPermission()));
        ClassSpecification spec = new ClassSpecification(currentClass.getSuperBucket(), bucket, updatedAcl, currentClass.isEmbedded(), null, currentClass.getMetadata());
        classSpecifications.put(bucket, spec);
    }

    /**
     * A permission that is already deny-all cannot be relaxed. Otherwise the new permission
     * replaces the old one. For example, current DENY_ALL and new allow gives DENY_ALL.
     */
    private Permission updatePermission(Permission currentPermission, Permission updatedPermission) throws SchemaNotCompatible {
        if (currentPermission.isDenyAll())
            return Permission.DENY_ALL;
        return updatedPermission;
    }

    @Override
    public void updateValidationCode(List<ClassSpecification> schema, Bucket bucket, String validationCode) throws SchemaNotCompatible {
        ClassSpecification currentClass = classSpecifications.get(bucket);
        if (currentClass == null)
            throw new SchemaNotCompatible(bucket, "Does not exists.");
        // A null code is always accepted, which clears any stored code, even for embedded classes.
        if (currentClass.isEmbedded() && validationCode != null)
            throw new SchemaNotCompatible(bucket, "Validation code for embedded types is not allowed.");
        classValidationCode.put(bucket, validationCode);
    }

    @Override
    public void updateMetadata(List<ClassSpecification> schema, Bucket bucket, Map<String, String> metadata) throws SchemaNotCompatible {
        ClassSpecification currentClass = classSpecifications.get(bucket);
        if (currentClass == null)
            throw new SchemaNotCompatible(bucket, "Does not exists.");
        // Builds a copy of the current class data with the given metadata; the other properties
        // are kept.
        ClassSpecification spec = ClassSpecificationBuilder.from(currentClass).withMetadata(metadata).build();
        classSpecifications.put(bucket, spec);
    }

    @Override
    public void updateFieldMetadata(List<ClassSpecification> schema, Bucket bucket, String name, Map<String, String> metadata) throws SchemaNotCompatible {
        Set<ClassFieldSpecification> fields = classFieldSpecifications.get(bucket.getAsDB());
        ClassFieldSpecification field = modifyField(bucket, name);
        // Only the metadata changes. Name, order, type, flags and parameters are copied from the
        // old field.
        ClassFieldSpecification newField = new ClassFieldSpecification(name, metadata, field.getOrder(),
                field.getType(), field.getFlags(), field.getTypeParameters());
        fields.remove(field);
        fields.add(newField);
    }

    @Override
    public void createField(List<ClassSpecification> schema, Bucket bucket, ClassFieldSpecification field) throws SchemaNotCompatible {
        Set<ClassFieldSpecification> fields = classFieldSpecifications.get(bucket.getAsDB());
        if (fields == null)
            throw new SchemaNotCompatible(bucket, "Does not exists.");
        // The verifier depends on the backend. A rejected "_deviceId" or "_deviceToken" is dropped
        // without an error; any other rejected name fails.
        if (!verifyFieldName(field, bucket)) {
            if (field.getName().equals("_deviceId") || field.getName().equals("_deviceToken")) {
                return;
            } else {
                throw new SchemaNotCompatible(bucket, "Invalid field name " + field.getName());
            }
        }

        String name = field.getName();
        // The name check is needed because the TreeSet compares order before name. A second field
        // named "x" with a different order would not count as equal and would be added beside the
        // first.
        ClassFieldSpecification current = fields.stream().filter(f -> f.getName().equals(name)).findAny().orElse(null);
        if (current != null)
            throw new SchemaNotCompatible(bucket, name, "The field exists already.");

        fields.add(field);
    }

    private boolean verifyFieldName(ClassFieldSpecification field, Bucket bucket) {
        ClassSpecification spec = classSpecifications.get(bucket);
        // Uses the provider's backend unless the class metadata names one under "backendType", the
        // same rule createClass applies.
        SchemaVerifier schemaVerifier = schemaVerifierProvider.getVerifier(backendTypeProvider.provideBackend(bucket));
        if (spec.hasMetadata() && spec.getMetadata().containsKey("backendType")) {
            schemaVerifier = schemaVerifierProvider.getVerifier(BackendType.valueOf(spec.getMetadata().get("backendType")));
        }
        return schemaVerifier.verifyFieldName(bucket, field);
    }

    private ClassFieldSpecification modifyField(Bucket bucket, String name) throws SchemaNotCompatible {
        Set<ClassFieldSpecification> fields = classFieldSpecifications.get(bucket.getAsDB());
        if (fields == null)
            throw new SchemaNotCompatible(bucket, "Does not exists.");

        // Looks the field up by name, not by set equality. It fails the same way for an unknown
        // bucket and for an unknown field.
        return fields.stream().filter(f -> f.getName().equals(name)).findAny().orElseThrow(() ->
                new SchemaNotCompatible(bucket, name, "Field does not exists."));
    }

    @Override
    public void upcastField(List<ClassSpecification> schema, Bucket bucket, String name, Bucket type, Bucket[] typeParameters) throws SchemaNotCompatible {
        ClassFieldSpecification field = modifyField(bucket, name);
        // The new type must be the old one or one of its ancestors, and so must each type
        // parameter, as checked by checkCompatible.
        if (!checkCompatible(field, type, typeParameters))
            throw new SchemaNotCompatible(bucket, name, "The field type was changed.");

        ClassFieldSpecification newField = new ClassFieldSpecification(name, field.getMetadata(), field.getOrder(), type, field.getFlags(), typeParameters);

        // Remove, then add, so that the set re-sorts the new field.
        classFieldSpecifications.get(bucket).remove(field);
        classFieldSpecifications.get(bucket).add(newField);
    }

    /**
     * For example, if class B has super bucket A, then B to A is allowed and A to B is not.
     */
    private boolean checkCompatible(Bucket bucketBefore, Bucket bucketAfter) {
        if (bucketBefore.equals(bucketAfter))
            return true;
        // Only native types are in this map until createSchema has run. A miss means a class
        // declared in classSpecifications.
        DBType type = (DBType) schema.get(bucketBefore);
        if (type == null) {
            ClassSpecification schemaBefore = classSpecifications.get(bucketBefore);
            if (schemaBefore == null)
                return false;
            if (schemaBefore.isEmbedded())
                //embedded classes can only be converted to JSON
                return bucketAfter.equals(Bucket.JSON_OBJECT);
            // Any non-embedded class may become a string.
            if (bucketAfter.equals(Bucket.STRING))
                return true;

            // Walks the superclass chain from the class itself upwards. It stops when a super
            // bucket has no specification.
            do {
                if (schemaBefore.getBucket().equals(bucketAfter))
                    return true;
                schemaBefore = classSpecifications.get(schemaBefore.getSuperBucket());
            } while (schemaBefore != null);
            return false;
        } else {
            // Walks a native type's parent chain, for example from a subtype up to its parent
            // type.
            while (type != null) {
                if (bucketAfter.equals(type.getBucket()))
                    return true;
                type = type.getParentType();
            }
            return false;
        }
    }

    private boolean checkCompatible(ClassFieldSpecification field, Bucket type, Bucket[] typeParameters) {
        if (!checkCompatible(field.getType(), type))
            return false;

        // With no new parameters given, the field's current parameters are not checked. Otherwise
        // both must have the same count and be compatible position by position.
        if (typeParameters.length > 0) {
            Bucket[] fieldParameters = field.getTypeParameters();
            if (fieldParameters.length != typeParameters.length)
                return false;

            for (int i = 0; i < fieldParameters.length; i++) {
                if (!checkCompatible(fieldParameters[i], typeParameters[i]))
                    return false;
            }
        }

        return true;
    }

    @Override
    public void renameField(List<ClassSpecification> schema, Bucket bucket, String oldName, String newName) throws SchemaNotCompatible {
        Set<ClassFieldSpecification> fields = classFieldSpecifications.get(bucket);
        // Handles a rename that runs again. If the new name exists and the old one is gone,
        // nothing changes; if both exist, it fails.
        boolean exists = fields.stream().anyMatch(f -> f.getName().equals(newName));

        if (exists) {
            //a repeated rename is allowed, we only fail if the old field is still present
            if (fields.stream().anyMatch(f -> f.getName().equals(oldName)))
                throw new SchemaNotCompatible(bucket, newName, "The field exists already.");
        } else {
            //fails in case of an not existing field
            ClassFieldSpecification field = modifyField(bucket, oldName);
            ClassFieldSpecification newField = new ClassFieldSpecification(newName, field.getMetadata(),
                    field.getOrder(), field.getType(), field.getFlags(), field.getTypeParameters());
            // The new name goes through the backend check, but here a rejected "_deviceId" or
            // "_deviceToken" fails instead of being skipped.
            if (!verifyFieldName(newField, bucket))
                throw new SchemaNotCompatible(bucket, "Invalid field name " + newName);
            //remove old field and add new one
            fields.remove(field);
            fields.add(newField);
        }
    }

    @Override
    public void reorderField(List<ClassSpecification> schema, Bucket bucket, String name, int order) throws SchemaNotCompatible {
        ClassFieldSpecification field = modifyField(bucket, name);

        Set<ClassFieldSpecification> fields = classFieldSpecifications.get(bucket.getAsDB());
        // The field must leave the set before its order changes, because the TreeSet finds
        // elements with the comparator, and the comparator uses the order.
        fields.remove(field);
        fields.add(new ClassFieldSpecification(field.getName(),
                field.getMetadata(), order, field.getType(), field.getFlags(), field.getTypeParameters()));
    }

    @Override
    public void dropClass(List<ClassSpecification> schema, Bucket bucket) throws SchemaNotCompatible {
        //TODO we should check that noone uses that bucket as type

        classFieldSpecifications.remove(bucket);
        // Removes both the fields and the class data. The validation code stays in
        // classValidationCode.
        classSpecifications.remove(bucket);
    }

    @Override
    public void dropField(List<ClassSpecification> schema, Bucket bucket, String name) throws SchemaNotCompatible {
        Set<ClassFieldSpecification> fields = classFieldSpecifications.get(bucket);
        if (fields == null)
            throw new SchemaNotCompatible(bucket, "Does not exists.");

        // Dropping a field that does not exist is not an error.
        fields.removeIf(f -> f.getName().equals(name));
    }

    @Override
    public void dropNativeClass(List<ClassSpecification> schema, Bucket nativeBucket) throws SchemaNotCompatible {
        Set<ClassFieldSpecification> fields = classFieldSpecifications.get(nativeBucket);
        DBClass nativeClass = DBClass.NATIVE_CLASSES.get(nativeBucket);

        // Keeps only the fields the predefined native class itself declares.
        fields.removeIf(f -> !nativeClass.hasField(f.getName()));
    }


    /**
     * First every declared class is built, with superclasses first through getSchema. Then fields
     * are filled in, which needs all classes built, since a field type may name any class. A
     * second call builds nothing new, because the field sets are already consumed.
     */
    public Map<Bucket, DBSchema> createSchema() throws SchemaNotCompatible {
        for (Bucket cls : classSpecifications.keySet())
            getSchema(cls);
        for (final DBClass schema : createdClasses.values()) {
            initSchemaFields(schema);
            this.schema.put(schema.getBucket(), schema);
        }

        return this.schema;
    }

    public List<ClassSpecification> createSpecification() throws SchemaNotCompatible {
        // Native types are left out: only class entries are turned back into specifications.
        return createSchema().values().stream().filter(DBSchema::isClass).map(DBSchema::asClass).
                map(DBClass::toSpecification).collect(Collectors.toList());
    }


    /**
     * Order of lookup: a registered native schema, then an already built class, then a new build.
     * A native bucket with no registered schema falls through to the class lookups.
     */
    private DBSchema getSchema(Bucket cls) throws SchemaNotCompatible {
        DBSchema classSchema = null;

        if (cls.isNative())
            classSchema = schema.get(cls);

        if (classSchema == null)
            classSchema = createdClasses.get(cls);
        if (classSchema == null)
            classSchema = createSchema(cls);

        return classSchema;
    }


    private DBClass createSchema(Bucket type) throws SchemaNotCompatible {
        // The containsKey check also catches a class whose build has started but not finished, so
        // a cycle such as A extends B extends A ends here instead of recursing forever.
        if (!classSpecifications.containsKey(type) || createdClasses.containsKey(type))
            throw new SchemaNotCompatible(type, "Does not exists.");

        final ClassSpecification cls = classSpecifications.get(type);
        // Placeholder before the recursive superclass build; see createdClasses.
        createdClasses.put(type, null);
        Bucket superType;
        // OBJECT is the root, and embedded classes never get a superclass, even when their
        // specification names one.
        if (type.equals(Bucket.OBJECT) || cls.isEmbedded())
            superType = null;
        else
            superType = cls.getSuperBucket();
        C superClass = null;
        if (superType != null) {
            DBSchema superSchema = getSchema(superType);
            if (superSchema.isType())
                throw new SchemaNotCompatible(superSchema.getBucket(), "Native types are not allowed as super schema.");

            superClass = (C) superSchema.asClass();
        }

        final String validationCode = this.classValidationCode.get(type);
        // Checked again because the code is read from a separate map that may have been changed
        // after the class was marked embedded.
        if (cls.isEmbedded() && validationCode != null)
            throw new SchemaNotCompatible(cls.getBucket(), "Validation code for embedded types is not allowed.");

        final C createdClass = schemaFactory.createClass(superClass, type, cls.isEmbedded(), cls.getAcl(), validationCode, cls.getMetadata());
        createdClasses.put(type, createdClass);
        return createdClass;
    }

    private void initSchemaFields(DBClass schema) throws SchemaNotCompatible {
        DBClass superClass = schema.getSuperClass();
        // The superclass gets its fields first, so the hasField checks below see them. A
        // superclass that is already done has no field set left and is skipped.
        if (superClass != null)
            initSchemaFields(schema.getSuperClass());

        Set<ClassFieldSpecification> fieldDescriptions = classFieldSpecifications.remove(schema.getBucket());
        if (fieldDescriptions != null) {
            List<F> fields = new LinkedList<>();
            for (ClassFieldSpecification field : fieldDescriptions) {
                // A field that repeats a superclass field with the same type and type parameters
                // is skipped. Any other clash with a superclass field fails.
                if (superClass != null && superClass.hasField(field.getName())) {
                    ClassFieldSpecification superSpec = superClass.getField(field.getName()).toSpecification();

                    //the parent field with the same name is the same
                    if (superSpec.getType().equals(field.getType())
                            && Arrays.equals(superSpec.getTypeParameters(), field.getTypeParameters()))
                        continue;

                    throw new SchemaNotCompatible(schema.getBucket(), field.getName(),
                            "One of the class parents declares already a field with the given name.");
                }

                // The order given is the position among the fields actually created, in sorted
                // order. For example, sorted [a, b, c] where a is inherited gives b order 0 and c
                // order 1.
                fields.add(createSchemaField(schema.getBucket(), fields.size(), field));
            }

            ((SchemaFactory.DbClassInit) schema).init(fields.toArray((F[]) Array.newInstance(schemaFieldClass, fields.size())));
        }
    }

    private F createSchemaField(Bucket bucket, int order, ClassFieldSpecification field) throws SchemaNotCompatible {
        // Resolves the field type and each type parameter, which may build a class that was not
        // built yet. The field type then checks whether these parameters are allowed.
        DBSchema fieldSchema = getSchema(field.getType());

        Bucket[] genericParameters = field.getTypeParameters();

        DBSchema[] genericSchemas = new DBSchema[genericParameters.length];
        for (int i = 0; i < genericParameters.length; i++)
            genericSchemas[i] = getSchema(genericParameters[i]);

        if (!fieldSchema.validateParametrization(genericSchemas))
            throw new SchemaNotCompatible(bucket, "The provided generic arguments aren't compatible with the field type.");

        return schemaFactory.createClassField(field.getName(), field.getMetadata(),
                DBClass.isPredefined(bucket, field.getName()), order,
                fieldSchema, field.getFlags(), genericSchemas);
    }

    /**
     * Orders fields so that predefined hidden fields come last. Before them come fields with an
     * order, in ascending order, then fields without one. Ties are broken by name. For example,
     * x(order 2), y(no order), a(order 1) and a hidden field sort as a, x, y, hidden.
     */
    private class FieldComparator implements Comparator<ClassFieldSpecification> {
        private Bucket bucket;

        private FieldComparator(Bucket bucket) {
            this.bucket = bucket;
        }

        @Override
        public int compare(ClassFieldSpecification o1, ClassFieldSpecification o2) {
            //first make sure the predefined hidden fields are last
            boolean predefinedAndHidden = DBClass.isPredefinedAndHidden(bucket, o1.getName());
            if (predefinedAndHidden != DBClass.isPredefinedAndHidden(bucket, o2.getName()))
                return predefinedAndHidden ? 1 : -1;

            //then order if possible
            boolean hasOrder = o1.hasOrder();
            // A field with an order comes before one without.
            if (hasOrder != o2.hasOrder())
                return hasOrder ? -1 : 1;
            if (hasOrder) {
                int diff = o1.getOrder() - o2.getOrder();
                if (diff != 0)
                    return diff;
            }

            //finally sort based on the name
            return o1.getName().compareTo(o2.getName());
        }
    }
}
