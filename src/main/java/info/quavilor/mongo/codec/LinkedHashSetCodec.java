/*
 * Converts an insertion-ordered set of mixed values to and from a BSON array, finding each
 * element's codec in the supplied registry. Decoding picks the element class from the BSON type,
 * and encoding picks it from the element's runtime class, so the registry needs codecs for every
 * class that occurs.
 */
package info.quavilor.mongo.codec;

import java.util.LinkedHashSet;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistry;

public class LinkedHashSetCodec implements Codec<LinkedHashSet<Object>> {
    private static final BsonTypeClassMap BSON_TYPE_CLASS_MAP = new BsonTypeClassMap();

    private CodecRegistry codecRegistry;

    public LinkedHashSetCodec(CodecRegistry codecRegistry) {
        this.codecRegistry = codecRegistry;
    }

    @Override
    public LinkedHashSet<Object> decode(BsonReader reader, DecoderContext decoderContext) {
        reader.readStartArray();
        LinkedHashSet<Object> set = new LinkedHashSet<>();
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            BsonType type = reader.getCurrentBsonType();
            // Types with no entry in the default BSON type map fall back to the matching BsonValue
            // class.
            Class<?> clazz = BSON_TYPE_CLASS_MAP.get(type);
            if (clazz == null) {
                clazz = BsonValueCodecProvider.getClassForBsonType(type);
            }
            // Equal decoded values collapse into one element, which keeps the position of the
            // first.
            set.add(codecRegistry.get(clazz).decode(reader, decoderContext));
        }
        reader.readEndArray();
        return set;
    }

    @Override
    public void encode(BsonWriter writer, LinkedHashSet<Object> value, EncoderContext encoderContext) {
        writer.writeStartArray();

        for (Object element : value) {
            Codec codec = codecRegistry.get(element.getClass());
            encoderContext.encodeWithChildContext(codec, writer, element);
        }

        writer.writeEndArray();
    }

    @Override
    public Class<LinkedHashSet<Object>> getEncoderClass() {
        // This is a raw cast because a class literal cannot carry the generic parameter.
        return (Class) LinkedHashSet.class;
    }
}
