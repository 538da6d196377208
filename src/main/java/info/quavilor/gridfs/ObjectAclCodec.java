/*
 * Converts an object's access-control lists to and from a BSON document holding up to four arrays
 * of 32-bit ids, keyed ra, rd, wa and wd for read allow, read deny, write allow and write deny.
 * Encoding writes each non-empty rule set as an array, and decoding fills the matching sets of a
 * fresh ObjectAcl. Each reference is packed into one signed integer whose sign tells a role from a
 * user.
 */
package info.quavilor.gridfs;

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
    // Decoding adds into the sets this new instance exposes, so keys absent from the document
    // leave those sets as the constructor made them.
    ObjectAcl acl = new ObjectAcl();

    reader.readStartDocument();
    while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
      String entry = reader.readName();
      switch (entry) {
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
    while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
      rules.add(readRef(reader));
    }
    reader.readEndArray();
  }

  // Roles are stored as non-positive ids, users as positive ids
  private ObjectRef readRef(BsonReader reader) {
    int id = reader.readInt32();
    if (id <= 0) {
      return ObjectRef.of(Bucket.ROLE, new ObjectId(-id));
    } else {
      return ObjectRef.of(Bucket.USER, new ObjectId(id));
    }
  }

  private void write(BsonWriter writer, String ruleKey, Set<ObjectRef> permission) {
    // Empty sets produce no key at all, and decode then leaves the matching set untouched.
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
    if (ref.getBucket().equals(Bucket.ROLE)) {
      // Negating puts the bucket in the sign: role 5 is stored as -5 and user 7 as 7, and readRef
      // reverses this.
      id = -id;
    }
    writer.writeInt32(id);
  }

}
