/*
 * Codec for log entries of one class. Decoding builds an object through the log document reader,
 * which takes the id from a BSON ObjectId and fixes the version and ACL. Encoding walks the object
 * with the log visitor, which tags each document with the application name given here.
 */
package info.quavilor.mongo.codec;

import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.conversion.ObjectBuilder;
import info.quavilor.rest.conversion.ObjectReader;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class OLogCodec implements Codec<OObject> {
    private DBClass cls;
    /**
     * Written as the app field of each encoded document.
     */
    private String app;

    public OLogCodec(DBClass cls, String app) {
        this.cls = cls;
        this.app = app;
    }

    @Override
    public OObject decode(BsonReader reader, DecoderContext decoderContext) {
        ObjectBuilder builder = new ObjectBuilder(cls);
        new OLogMongoDocument(reader, cls.getBucket()).accept(builder);
        return builder.build();
    }

    @Override
    public void encode(BsonWriter writer, OObject value, EncoderContext encoderContext) {
        writer.writeStartDocument();
        new ObjectReader(value).accept(new OLogMongoVisitor(writer, app));
        writer.writeEndDocument();
    }

    @Override
    public Class<OObject> getEncoderClass() {
        return OObject.class;
    }


}
