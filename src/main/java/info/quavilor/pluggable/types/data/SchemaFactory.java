package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.predefined.DBClassFieldFlag;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Creates the classes, fields and types of a schema implementation
 *
 * @param <C> the class implementation
 * @param <F> the field implementation
 */
public interface SchemaFactory<C extends DBClass & SchemaFactory.DbClassInit<F>, F extends DBClassField> {

    /**
     * A class whose fields are set once after all classes exist, so fields can refer to any class.
     */
    interface DbClassInit<F extends DBClassField> {
        void init(F[] fields);
    }

    C createClass(C superSchema, Bucket bucket, boolean embedded, BucketAcl acl, String validationCode, Map<String, String> metadata);

    F createClassField(String name, Map<String, String> metadata, boolean isPredefined, int order, DBSchema type, Set<DBClassFieldFlag> flags, DBSchema... typeParameters);

    <T> DBType createType(Bucket bucket, Class<T> nativeClass, boolean simple, T defaultValue, DBType parentType, Predicate<DBSchema[]> parametrizationValidator);
}
