/*
 * Stores a Ref as its path string and rebuilds it with Ref.parse, so decoding relies on Ref.parse
 * accepting what getAsPath produces.
 */
package info.quavilor.mongo.codec;

import info.quavilor.pluggable.types.data.Ref;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class RefCodec implements Codec<Ref> {
    @Override
    public Ref decode(BsonReader reader, DecoderContext decoderContext) {
        // The reader must be positioned on a string value; readString fails on any other BSON
        // type.
        return Ref.parse(reader.readString());
    }

    @Override
    public void encode(BsonWriter writer, Ref value, EncoderContext encoderContext) {
        writer.writeString(value.getAsPath());
    }

    @Override
    public Class<Ref> getEncoderClass() {
        return Ref.class;
    }
}
