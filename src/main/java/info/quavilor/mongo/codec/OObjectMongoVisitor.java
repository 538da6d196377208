/*
 * Writes an object into a BSON writer as the generic object reader walks it. Top-level and hash
 * entries go through visitEntry, which writes the escaped name before the value. The plain visit
 * methods write bare values, as array elements need. Sequences and hashes recurse by handing this
 * visitor back to their contents.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.GeoPoint;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.DocumentVisitor;
import info.quavilor.rest.conversion.Hash;
import info.quavilor.rest.conversion.Sequence;
import info.quavilor.rest.conversion.Type;
import info.quavilor.rest.conversion.TypeVisitor;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.bson.BsonWriter;

public class OObjectMongoVisitor implements DocumentVisitor, TypeVisitor {

    protected final BsonWriter writer;
    private static final ObjectAclCodec codec = new ObjectAclCodec();

    public OObjectMongoVisitor(BsonWriter writer) {
        this.writer = writer;
    }

    @Override
    public void visitMetadata(ObjectRef ref, Version version, ObjectAcl acl) {
        // Special versions get neither _version nor _id, while the ACL is written in every case,
        // through a codec called with no encoder context.
        if (!version.isSpecial()) {
            writer.writeInt64("_version", version.getAsLong());
            writer.writeString("_id", ref.getAsPath());
        }

        writer.writeName("_acl");
        codec.encode(writer, acl, null);
    }

    @Override
    public void visitNull() {
        writer.writeNull();
    }

    @Override
    public void visitString(String value) {
        writer.writeString(value);
    }

    @Override
    public void visitBoolean(boolean value) {
        writer.writeBoolean(value);
    }

    @Override
    public void visitDouble(double value) {
        writer.writeDouble(value);
    }

    @Override
    public void visitLong(long value) {
        writer.writeInt64(value);
    }

    @Override
    public void visitDateTime(LocalDateTime value) {
        // The value is stored as milliseconds from the epoch, so 1970-01-01T00:01 becomes 60000.
        writer.writeDateTime(OObjectCodec.MONGO_DATETIME_ZERO.until(value, ChronoUnit.MILLIS));
    }

    @Override
    public void visitSequence(Sequence value) {
        writer.writeStartArray();
        // Elements come back through the bare visit methods, so they are written without names.
        value.accept(this);
        writer.writeEndArray();
    }

    @Override
    public void visitHash(Hash value) {
        writer.writeStartDocument();
        // Entries come back through visitEntry, which writes each escaped name.
        value.accept(this);
        writer.writeEndDocument();
    }

    /**
     * The coordinates are written as a subdocument, with longitude before latitude.
     */
    public void visitGeoPoint(GeoPoint value) {
        writer.writeStartDocument();
        writer.writeDouble("longitude", value.getLongitude());
        writer.writeDouble("latitude", value.getLatitude());
        writer.writeEndDocument();
    }

    @Override
    public void visitEntry(String name, Type value) {
        String key = OObjectCodec.encodeKey(name);
        // Each callback writes the name only once the value type is known, because a name written
        // with no value after it would leave the writer expecting one.
        value.accept(new TypeVisitor() {

            // null entries are omitted from the document
            @Override
            public void visitNull() {

            }

            @Override
            public void visitString(String value) {
                writer.writeName(key);
                // The outer visitor writes the value itself, so named and bare values share one
                // encoding.
                OObjectMongoVisitor.this.visitString(value);
            }

            @Override
            public void visitHash(Hash value) {
                writer.writeName(key);
                OObjectMongoVisitor.this.visitHash(value);
            }

            @Override
            public void visitSequence(Sequence value) {
                writer.writeName(key);
                OObjectMongoVisitor.this.visitSequence(value);
            }

            @Override
            public void visitBoolean(boolean value) {
                writer.writeName(key);
                OObjectMongoVisitor.this.visitBoolean(value);
            }

            @Override
            public void visitDouble(double value) {
                writer.writeName(key);
                OObjectMongoVisitor.this.visitDouble(value);
            }

            @Override
            public void visitLong(long value) {
                writer.writeName(key);
                OObjectMongoVisitor.this.visitLong(value);
            }

            @Override
            public void visitDateTime(LocalDateTime value) {
                writer.writeName(key);
                OObjectMongoVisitor.this.visitDateTime(value);
            }

            public void visitGeoPoint(GeoPoint value) {
                writer.writeName(key);
                OObjectMongoVisitor.this.visitGeoPoint(value);
            }
        });
    }


}
