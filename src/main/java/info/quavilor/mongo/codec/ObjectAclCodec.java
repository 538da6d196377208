/*
 * Stores an ObjectAcl as a BSON document holding up to four int32 arrays: read allow, read deny,
 * write allow and write deny rules, under the keys ra, rd, wa and wd. Each rule reference is
 * packed into one signed integer whose sign gives the bucket, so readRef and the single-reference
 * write must keep the same sign convention. Decoding fills the rule sets of a fresh ObjectAcl.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;

import java.util.Set;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class ObjectAclCodec implements Codec<ObjectAcl> {
    @Override
    public ObjectAcl decode(BsonReader reader, DecoderContext decoderContext) {
        ObjectAcl acl = new ObjectAcl();
        reader.readStartDocument();
        // Keys are matched by name, so the four arrays may come in any order; an absent key leaves
        // that set as the new ObjectAcl created it.
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            switch (reader.readName()) {
                case "ra":
                    readRules(reader, acl.getReadPermissions().getAllowRules());
                    break;
                case "rd":
                    readRules(reader, acl.getReadPermissions().getDenyRules());
                    break;
                case "wa":
                    readRules(reader, acl.getWritePermissions().getAllowRules());
                    break;
                case "wd":
                    readRules(reader, acl.getWritePermissions().getDenyRules());
                    break;

            }
        }
        reader.readEndDocument();
        return acl;
    }

    @Override
    public void encode(BsonWriter writer, ObjectAcl acl, EncoderContext encoderContext) {
        writer.writeStartDocument();

        write(writer, "ra", acl.getReadPermissions().getAllowRules());
        write(writer, "rd", acl.getReadPermissions().getDenyRules());
        write(writer, "wa", acl.getWritePermissions().getAllowRules());
        write(writer, "wd", acl.getWritePermissions().getDenyRules());

        writer.writeEndDocument();
    }

    @Override
    public Class<ObjectAcl> getEncoderClass() {
        return ObjectAcl.class;
    }

    private void readRules(BsonReader reader, Set<ObjectRef> rules) {
        reader.readStartArray();
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT)
            rules.add(readRef(reader));
        reader.readEndArray();
    }

    private ObjectRef readRef(BsonReader reader) {
        // Zero and negative values are roles and are negated back, e.g. -5 becomes role 5 and 0
        // becomes role 0; positive values, e.g. 7, become user 7.
        int id = reader.readInt32();
        if (id <= 0)
            return ObjectRef.of(Bucket.ROLE, new ObjectId(-id));
        else
            return ObjectRef.of(Bucket.USER, new ObjectId(id));
    }

    private void write(BsonWriter writer, String ruleKey, Set<ObjectRef> permission) {
        // An empty set writes no key at all, so the stored document carries only the non-empty
        // rule lists.
        if (!permission.isEmpty()) {
            writer.writeStartArray(ruleKey);
            for (ObjectRef ref : permission) {
                write(writer, ref);
            }
            writer.writeEndArray();
        }
    }

    private void write(BsonWriter writer, ObjectRef ref) {
        int id = ref.getId().getAsInt();
        // Mirror of readRef: role ids are stored negated, e.g. role 5 as -5, and user ids are
        // stored as they are.
        if (ref.getBucket().equals(Bucket.ROLE)) id = -id;
        writer.writeInt32(id);
    }
}
