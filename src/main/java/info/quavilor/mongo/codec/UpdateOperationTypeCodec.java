/*
 * Write-only codec for TypedValue: encoding hands the value, its type and its type parameters to a
 * FieldReader, which walks them with an OObjectMongoVisitor that writes BSON to the given writer.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.TypedValue;
import info.quavilor.rest.conversion.FieldReader;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class UpdateOperationTypeCodec implements Codec<TypedValue> {

    @Override
    public void encode(BsonWriter bsonWriter, TypedValue updateOperation, EncoderContext encoderContext) {
        FieldReader fieldReader = new FieldReader(updateOperation.getValue(), updateOperation.getType(), updateOperation.getTypeParameters());
        fieldReader.accept(new OObjectMongoVisitor(bsonWriter));
    }

    @Override
    public Class<TypedValue> getEncoderClass() {
        return TypedValue.class;
    }

    @Override
    public TypedValue decode(BsonReader reader, DecoderContext decoderContext) {
        // Decoding is not supported, so values written by this codec cannot be read back through
        // it.
        throw new UnsupportedOperationException();
    }
}
