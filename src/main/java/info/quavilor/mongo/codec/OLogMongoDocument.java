/*
 * Reads a log document, where the id is a BSON ObjectId rather than a path string and no version
 * or ACL fields are read.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.DocumentVisitor;

import org.bson.BsonReader;
import org.bson.BsonType;

public class OLogMongoDocument extends OObjectMongoDocument {
    private final Bucket bucket;

    public OLogMongoDocument(BsonReader reader, Bucket bucket) {
        super(reader);
        this.bucket = bucket;
    }

    @Override
    public void accept(DocumentVisitor visitor) {
        reader.readStartDocument();
        ObjectRef ref = null;

        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            String fieldName = reader.readName();
            switch (fieldName) {
                case "_id":
                    // The hex form of the ObjectId becomes the key, scoped to the bucket given at
                    // construction.
                    ref = ObjectRef.of(bucket, new ObjectId(reader.readObjectId().toHexString()));
                    break;
                default:
                    visitor.visitEntry(fieldName, this);
            }
        }
        // Metadata is sent after all entries, with version 1 and a default ACL; ref stays null if
        // the document has no _id.
        visitor.visitMetadata(ref, new Version(1), ObjectAcl.createDefault());
        reader.readEndDocument();
    }
}
