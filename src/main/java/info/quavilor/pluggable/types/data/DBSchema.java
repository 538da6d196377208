package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;

/**
 * A type of the schema: either a native type ({@link DBType}) or a class ({@link DBClass})
 */
public interface DBSchema {

    Bucket getBucket();

    /**
     * @param typeParameters the schemas of the type parameters, e.g. the element type of a list
     * @return true if this schema accepts these type parameters
     */
    boolean validateParametrization(DBSchema[] typeParameters);

    default boolean isClass() {
        return this instanceof DBClass;
    }

    default boolean isType() {
        return this instanceof DBType;
    }

    default DBClass asClass() {
        return (DBClass) this;
    }

    default DBType<?> asType() {
        return (DBType<?>) this;
    }
}
