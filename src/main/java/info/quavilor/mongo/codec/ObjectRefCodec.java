/*
 * Converts ObjectRef values to and from BSON. Encoding always writes the reference's path string.
 * Decoding accepts either such a string or an embedded document that carries the reference string
 * under _id and an optional numeric _version.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.DBClass;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class ObjectRefCodec implements Codec<ObjectRef> {

    private final DBClass schema;

    public ObjectRefCodec(DBClass schema) {
        this.schema = schema;
    }

    @Override
    public ObjectRef decode(BsonReader reader, DecoderContext decoderContext) {
        Version version = Version.NONE;
        // Dispatches on the value the caller has already positioned the reader on; any type other
        // than string or document falls through to the exception below.
        switch (reader.getCurrentBsonType()) {
            case STRING:
                return ObjectRef.parse(reader.readString());
            case DOCUMENT:

                ObjectRef ref = null;
                reader.readStartDocument();

                // Fields may come in any order because the version is combined with the parsed
                // reference only after the whole document has been read; other fields are skipped.
                while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
                    String fieldName = reader.readName();

                    switch (fieldName) {
                        case "_version":
                            // Both 32-bit and 64-bit integers are accepted as versions; a value of
                            // any other type is skipped and the version stays NONE.
                            if (reader.getCurrentBsonType() == BsonType.INT32)
                                version = new Version(reader.readInt32());
                            else if (reader.getCurrentBsonType() == BsonType.INT64)
                                version = new Version(reader.readInt64());
                            else {
                                reader.skipValue();
                            }
                            break;
                        case "_id":
                            ref = ObjectRef.parse(reader.readString());
                            break;
                        default:
                            reader.skipValue();

                    }
                }
                reader.readEndDocument();
                return ObjectRef.of(ref.getBucket(), ref.getId(), version);
        }
        throw new IllegalStateException("An object or string is expected.");
    }

    @Override
    public void encode(BsonWriter writer, ObjectRef value, EncoderContext encoderContext) {
        writer.writeString(value.getAsPath());
    }

    @Override
    public Class<ObjectRef> getEncoderClass() {
        return ObjectRef.class;
    }
}
