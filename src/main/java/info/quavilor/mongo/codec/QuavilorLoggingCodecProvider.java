/*
 * Codec provider that maps OObject and QuavilorObject to an OLogCodec built from the given DBClass
 * and application string; for every other class it returns null so the registry looks elsewhere.
 */
package info.quavilor.mongo.codec;

import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

public class QuavilorLoggingCodecProvider implements CodecProvider {

    private DBClass cls;
    private String app;

    public QuavilorLoggingCodecProvider(DBClass cls, String app) {
        this.cls = cls;
        this.app = app;
    }

    @Override
    public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {
        // A new OLogCodec is built on each lookup.
        if (clazz == OObject.class || clazz == QuavilorObject.class)
            return (Codec<T>) new OLogCodec(cls, app);
        return null;
    }
}
