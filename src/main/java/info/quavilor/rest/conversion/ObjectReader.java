package info.quavilor.rest.conversion;

import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.OObject;

import java.util.Set;

/**
 * Reads an object as a Document: its ref, version and ACL as metadata, then every other field of
 * its class, in schema order, through a FieldReader. Null values are passed too.
 */
public class ObjectReader implements Document {

    /**
     * The fields an object carries as metadata instead of as entries.
     */
    public static final Set<String> METADATA_FIELDS = Set.of("id", "version", "acl");

    private final OObject object;

    public ObjectReader(OObject object) {
        this.object = object;
    }

    @Override
    public void accept(DocumentVisitor visitor) {
        visitor.visitMetadata(object.getRef(), object.getVersion(), object.getAcl());
        visitEntries(object, visitor);
    }

    static void visitEntries(OObject object, DocumentVisitor visitor) {
        for (DBClassField field : object.getClassSchema().getAllFields()) {
            if (!METADATA_FIELDS.contains(field.getName())) {
                visitor.visitEntry(field.getName(), new FieldReader(object.getValue(field), field.getType(), field.getTypeParameters()));
            }
        }
    }
}
