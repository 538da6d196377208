/*
 * Creates Quavilor classes, fields and types by passing the arguments straight to their
 * constructors, and supplies createObject as the object factory that each created class keeps.
 */
package info.quavilor.predefined;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.DBType;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.SchemaFactory;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Builds the Quavilor implementations of classes, fields and types for the schema layer.
 */
public class QuavilorSchemaFactory implements SchemaFactory<QuavilorClass, QuavilorClassField> {

    @Override
    public QuavilorClass createClass(QuavilorClass superSchema, Bucket bucket, boolean embedded, BucketAcl acl, String validator, Map<String, String> metadata) {
        // The method reference lets the class build QuavilorObject instances for itself, subject
        // to that constructor's id, version and ACL checks.
        return new QuavilorClass(superSchema, bucket, embedded, acl, this::createObject, validator, metadata);
    }

    @Override
    public QuavilorClassField createClassField(String name, Map<String, String> annotations, boolean isPredefined, int order, DBSchema typeSchema, Set<DBClassFieldFlag> flags, DBSchema... genericParameters) {
        // Arguments are passed through unchanged, except that genericParameters comes before flags
        // in the constructor call.
        return new QuavilorClassField(name, annotations, isPredefined, order, typeSchema, genericParameters, flags);
    }

    @Override
    public <T> DBType createType(Bucket bucket, Class<T> typeClass, boolean simple, T defaultValue, DBType parentType, Predicate<DBSchema[]> parametrizationValidator) {
        return new QuavilorType(bucket, typeClass, simple, defaultValue, parentType, parametrizationValidator);
    }

    /**
     * Non-embedded classes need a non-null id, version and ACL here; embedded classes need a null
     * id and version.
     */
    public OObject createObject(QuavilorClass cls, ObjectId id, Version version, ObjectAcl acl) {
        return new QuavilorObject(cls, id, version, acl);
    }
}
