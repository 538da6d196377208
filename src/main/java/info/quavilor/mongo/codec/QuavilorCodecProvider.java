/*
 * Supplies this package's codecs to the MongoDB driver's codec registry, handing the same DBClass
 * to the object codec and the reference codec.
 */
package info.quavilor.mongo.codec;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.TypedValue;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

import java.util.LinkedHashSet;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

public class QuavilorCodecProvider implements CodecProvider {

    private DBClass cls;

    public QuavilorCodecProvider(DBClass cls) {
        this.cls = cls;
    }

    @Override
    public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {
        // Classes are matched by identity, so subclasses get no codec here, and every call builds
        // a new codec instance.
        if (clazz == OObject.class || clazz == QuavilorObject.class)
            return (Codec<T>) new OObjectCodec(cls);
        if (clazz == ObjectRef.class)
            return (Codec<T>) new ObjectRefCodec(cls);
        if (clazz == LinkedHashSet.class)
            return (Codec<T>) new LinkedHashSetCodec(registry);
        if (clazz == TypedValue.class)
        	return (Codec<T>) new UpdateOperationTypeCodec();
        // Returning null tells the registry that this provider has no codec for the class, so
        // other providers are consulted.
        return null;
    }
}
