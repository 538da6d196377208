/*
 * Codec for stored objects of one class. It wires the generic object builder and reader to the
 * BSON document reader and visitor, and it holds the key escaping and epoch helpers that they
 * share.
 */
package info.quavilor.mongo.codec;

import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.conversion.ObjectBuilder;
import info.quavilor.rest.conversion.ObjectReader;

import java.time.LocalDateTime;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class OObjectCodec implements Codec<OObject> {
    /**
     * This is the Unix epoch with no zone, and BSON date-times count milliseconds from it, so
     * 1970-01-01T00:00:01 maps to 1000.
     */
    public static final LocalDateTime MONGO_DATETIME_ZERO = LocalDateTime.of(1970, 1, 1, 0, 0);
    private DBClass cls;

    // Field names are stored with '.' and '$' replaced by their full-width forms
    public static String decodeKey(String key) {
        return key.replace('．', '.').replace('＄', '$');
    }

    /**
     * For example, "a.b$c" is stored as "a．b＄c"; a name that already holds the full-width
     * characters reads back with the ASCII ones.
     */
    public static String encodeKey(String key) {
        return key.replace('.', '．').replace('$', '＄');
    }

    public OObjectCodec(DBClass cls) {
        this.cls = cls;
    }

    @Override
    public OObject decode(BsonReader reader, DecoderContext decoderContext) {
        ObjectBuilder builder = new ObjectBuilder(cls);
        new OObjectMongoDocument(reader).accept(builder);
        return builder.build();
    }

    @Override
    public void encode(BsonWriter writer, OObject value, EncoderContext encoderContext) {
        writer.writeStartDocument();
        new ObjectReader(value).accept(new OObjectMongoVisitor(writer));
        writer.writeEndDocument();
    }

    @Override
    public Class<OObject> getEncoderClass() {
        return OObject.class;
    }


}
