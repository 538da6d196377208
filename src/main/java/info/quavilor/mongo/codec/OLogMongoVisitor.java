/*
 * Writes log metadata: an ObjectId-form _id when the object already has an id, plus the
 * application name, and no version or ACL.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;

import org.bson.BsonWriter;
import org.bson.types.ObjectId;

public class OLogMongoVisitor extends OObjectMongoVisitor {
    private final String app;

    public OLogMongoVisitor(BsonWriter writer, String app) {
        super(writer);
        this.app = app;
    }

    @Override
    public void visitMetadata(ObjectRef ref, Version version, ObjectAcl acl) {
        // A new id gets no _id field.
        if(!ref.getId().isNew()) writer.writeObjectId("_id", new ObjectId(ref.getId().getKey()));
        writer.writeString("app", app);
    }
}
