/*
 * Exposes a BSON reader both as a document and as a typed value, so the generic builder pulls
 * fields straight from the stream without an intermediate tree. Both accept methods read from the
 * one shared reader, in stream order. Visitors get this object back for every entry and must call
 * accept on it to move the reader past that value before the next field is read.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.Document;
import info.quavilor.rest.conversion.DocumentVisitor;
import info.quavilor.rest.conversion.Type;
import info.quavilor.rest.conversion.TypeVisitor;

import java.time.temporal.ChronoUnit;

import org.bson.BsonReader;
import org.bson.BsonType;

public class OObjectMongoDocument implements Document, Type {
    protected BsonReader reader;
    private static ObjectAclCodec codec = new ObjectAclCodec();

    public OObjectMongoDocument(BsonReader reader) {
        this.reader = reader;
    }

    @Override
    public void accept(DocumentVisitor visitor) {
        reader.readStartDocument();
        ObjectRef ref = null;
        Version version = null;
        ObjectAcl acl = null;

        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            String fieldName = reader.readName();
            switch (fieldName) {
                case "_id":
                    // The _id holds a path string, while _version is read as int64 and _acl
                    // through the ACL codec.
                    ref = ObjectRef.parse(reader.readString());
                    break;
                case "_version":
                    version = new Version(reader.readInt64());
                    break;
                case "_acl":
                    acl = codec.decode(reader, null);
                    break;
                default:
                    visitor.visitEntry(OObjectCodec.decodeKey(fieldName), this);
            }
        }
        // Metadata arrives after all entries; any of the three stays null when its field is
        // absent.
        visitor.visitMetadata(ref, version, acl);
        reader.readEndDocument();
    }


    @Override
    public void accept(TypeVisitor visitor) {
        // A null visitor still skips the value, which keeps the reader on the next field.
        if (visitor == null) {
            reader.skipValue();
            return;
        }
        switch (reader.getCurrentBsonType()) {
            case DOUBLE:
                visitor.visitDouble(reader.readDouble());
                break;
            case STRING:
                visitor.visitString(reader.readString());
                break;
            case BOOLEAN:
                visitor.visitBoolean(reader.readBoolean());
                break;
            case DATE_TIME:
                // Milliseconds since the epoch are added to it, so 86400000 gives
                // 1970-01-02T00:00.
                visitor.visitDateTime(OObjectCodec.MONGO_DATETIME_ZERO.plus(reader.readDateTime(), ChronoUnit.MILLIS));
                break;
            case NULL:
                reader.readNull();
                visitor.visitNull();
                break;
            // The undefined type is reported as null.
            case UNDEFINED:
                reader.readUndefined();
                visitor.visitNull();
                break;
            case INT32:
                // Both integer widths reach the visitor as long.
                visitor.visitLong(reader.readInt32());
                break;
            case INT64:
                visitor.visitLong(reader.readInt64());
                break;
            case DOCUMENT:
                // Nested content is read only when the visitor runs this callback, so the reader
                // is still on the value when visitHash is called.
                visitor.visitHash((hashVisitor) -> {
                    reader.readStartDocument();
                    while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
                        hashVisitor.visitEntry(OObjectCodec.decodeKey(reader.readName()), this);
                    }
                    reader.readEndDocument();
                });
                break;
            case ARRAY:
                visitor.visitSequence((sequenceVisitor) -> {
                    reader.readStartArray();
                    while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
                        // Elements have no names, so each one is read by recursing into this
                        // method with the sequence visitor.
                        accept(sequenceVisitor);
                    }
                    reader.readEndArray();
                });
                break;
        }
    }
}
