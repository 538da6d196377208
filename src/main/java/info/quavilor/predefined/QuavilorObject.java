/*
 * Holds one stored record as an array of field values sized by its class schema, together with its
 * id, version and ACL, and exposes it through the pluggable data interfaces. Non-embedded objects
 * must carry a non-null id, version and ACL, while embedded ones carry none. Fields are read and
 * written by the position of a QuavilorClassField, so a field must belong to this object's schema.
 * The id can be replaced once, from a new id to a saved one, and equality and hashing cover
 * bucket, id, version and values but not the ACL.
 */
package info.quavilor.predefined;

import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.OAccessLog;
import info.quavilor.pluggable.types.data.OAppLog;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OSpeedKitAsset;
import info.quavilor.pluggable.types.data.OSpeedKitInstallation;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.util.EncodingUtil;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

public class QuavilorObject implements OObject, OUser, ODevice, OAppLog, OAccessLog, OSpeedKitAsset, OSpeedKitInstallation {

    private final QuavilorClass schema;
    /**
     * One slot per schema field, indexed by QuavilorClassField position; its length is fixed when
     * the object is constructed.
     */
    private final Object[] values;
    private ObjectId id;
    private Version version;
    private final ObjectAcl acl;

    public QuavilorObject(QuavilorClass schema, ObjectId id, Version version, ObjectAcl acl) {
        this.schema = schema;

        // Embedded objects reject any given id or version, and the ACL argument is ignored.
        if (schema.isEmbedded()) {
            if (id != null || version != null) {
                throw new IllegalArgumentException("Embeddable objects can't have an id nor a version.");
            }
            this.id = null;
            this.version = null;
            this.acl = null;
        } else {
            this.id = Objects.requireNonNull(id);
            this.version = Objects.requireNonNull(version);
            this.acl = Objects.requireNonNull(acl);
        }

        // Slots start as null until setValue fills them.
        values = new Object[schema.size()];
    }

    public QuavilorObject(QuavilorClass schema, ObjectRef objectRef, ObjectAcl acl) {
        this(schema, objectRef.getId(), objectRef.getVersion(), acl);
    }

    /**
     * Copies the slot references rather than the values they point to, so mutable values stay
     * shared with the source object.
     */
    public QuavilorObject(QuavilorObject object) {
        this(object.getClassSchema(), object.getId(), object.getVersion(), object.getAcl());
        System.arraycopy(object.values, 0, this.values, 0, values.length);
    }

    /**
     * Skips the embedded and null checks and keeps the passed array itself, so size() reports that
     * array's length rather than schema.size().
     */
    public QuavilorObject(QuavilorClass schema, ObjectId id, Version version, ObjectAcl acl, Object[] values) {
        this.schema = schema;
        this.id = id;
        this.version = version;
        this.acl = acl;
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public ObjectId getId() {
        return id;
    }

    @Override
    public String getEncodedPath() {
        return getBucket().getPath() + "/" + EncodingUtil.encodeURIComponent(getId().getKey());
    }

    @Override
    public void setId(ObjectId id) {
        // Only a saved id can replace the current one, and only while the current id is still new,
        // so an id is set at most once. The embedded check runs before this.id.isNew() because an
        // embedded object's id is null.
        if (id.isNew()) {
            throw new IllegalArgumentException("New id can't be set");
        }

        if (schema.isEmbedded()) {
            throw new IllegalStateException("Embedded objects do not have an id.");
        }

        if (!this.id.isNew()) {
            throw new IllegalStateException("Id already set.");
        }

        this.id = id;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public ObjectAcl getAcl() {
        return acl;
    }

    @Override
    public QuavilorClass getClassSchema() {
        return schema;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object getValue(DBClassField field) {
        // The field must be an QuavilorClassField from this schema; any other DBClassField
        // implementation throws ClassCastException.
        int position = ((QuavilorClassField) field).getPosition();
        return values[position];
    }

    @Override
    public void setValue(DBClassField field, Object value) {
        int position = ((QuavilorClassField) field).getPosition();
        values[position] = value;
    }

    @Override
    public void setVersion(Version newVersion) {
        // Embedded objects accept only a version whose isNone() is true.
        if (schema.isEmbedded() && !newVersion.isNone()) {
            throw new IllegalStateException("Embedded objects can not have a version.");
        }

        Objects.requireNonNull(newVersion);
        this.version = newVersion;
    }

    @Override
    public LocalDateTime getDate() {
        // Both date accessors use the OAccessLog default implementation.
        return OAccessLog.super.getDate();
    }

    @Override
    public void setDate(LocalDateTime date) {
        OAccessLog.super.setDate(date);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the ACL left out, so equal objects
        // hash alike; values are hashed by content.
        return Objects.hash(schema.getBucket(), id, version, Arrays.hashCode(values));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (! (obj instanceof QuavilorObject)) {
            return false;
        }

        QuavilorObject o = (QuavilorObject) obj;
        if (!Objects.equals(schema.getBucket(), o.schema.getBucket())) {
            return false;
        }

        if (!Objects.equals(id, o.id)) {
            return false;
        }

        if (!Objects.equals(version, o.version)) {
            return false;
        }

        // Compares slots element by element with equals, so nested arrays compare by reference.
        if (!Arrays.equals(values, o.values)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ", "{ ", " }");
        schema.getAllFields().forEach(field -> sj.add(field.getName() + ": " + getValue(field)));
        return sj.toString();
    }

    @Override
    public OObject clone() {
        return new QuavilorObject(this);
    }
}
