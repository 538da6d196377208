package info.quavilor.pluggable.types.data;

import info.quavilor.common.sample.OObjectSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;

import java.time.LocalDateTime;

/**
 * An object of a class with one value per field. Embedded objects have no id, version and ACL.
 */
@Sample(OObjectSample.class)
public interface OObject extends VersionedRef, Cachable {

    DBClass getClassSchema();

    void setId(ObjectId id);

    void setVersion(Version version);

    ObjectAcl getAcl();

    /**
     * @return the number of fields
     */
    int size();

    Object getValue(DBClassField field);

    void setValue(DBClassField field, Object value);

    OObject clone();

    @Override
    default Bucket getBucket() {
        return getClassSchema().getBucket();
    }

    @Override
    default String getAsPath() {
        return getBucket().getPath() + "/" + getId().getKey();
    }

    /**
     * @return the reference of this object without version
     */
    default ObjectRef getRef() {
        return ObjectRef.of(getBucket(), getId());
    }

    /**
     * @return the reference of this object with its current version
     */
    default ObjectRef getVersionedRef() {
        return ObjectRef.of(getBucket(), getId(), getVersion());
    }

    /**
     * @return the value of the named field, null if the class has no such field
     */
    default Object getValue(String name) {
        DBClassField field = getClassSchema().getField(name);
        return field == null ? null : getValue(field);
    }

    /**
     * @throws IllegalArgumentException if the class has no such field
     */
    default void setValue(String name, Object value) {
        DBClassField field = getClassSchema().getField(name);
        if (field == null) {
            throw new IllegalArgumentException("The class " + getBucket() + " has no field " + name + ".");
        }
        setValue(field, value);
    }

    default boolean hasValue(DBClassField field) {
        return getValue(field) != null;
    }

    default boolean hasValue(String name) {
        return getValue(name) != null;
    }

    @Override
    default LocalDateTime getCreatedAt() {
        return (LocalDateTime) getValue("createdAt");
    }

    @Override
    default LocalDateTime getLastModified() {
        return (LocalDateTime) getValue("updatedAt");
    }
}
