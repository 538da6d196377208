/*
 * Turns objects into JSON text or Gson JsonElement trees, and back, by passing each call to a
 * ConverterService through one shared instance. setConverterService must run before any
 * conversion, since every method goes through that service. Each conversion gets a fresh context
 * with the hidden_fields argument set, and strings are parsed into elements before they are
 * converted to objects.
 */
package info.quavilor.rest.conversion;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;
import info.quavilor.rest.service.EntityType;

import java.util.stream.Stream;

public class Serializer {
    private ConverterService converterService;
    private final Gson gson;
    private final JsonParser parser;
    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static Serializer instance = null;

    private Serializer() {
        gson = new Gson();
        parser = new JsonParser();
    }
    
    /**
     * Must be set before any conversion call, because toJsonElement and fromJsonElement call this
     * service directly.
     */
    public void setConverterService(ConverterService service) {
        converterService = service;
    }

    private static Context createContext() {
        // Each conversion gets its own new context, so arguments set here never leak between
        // calls.
        SimpleContext context = new SimpleContext();
        context.setArgument("hidden_fields", true);

        return context;
    }

    public static Serializer getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if(instance == null) {
            synchronized(Serializer.class) {
                if(instance == null) {
                    instance = new Serializer();
                }
            }
        }

        return instance;
    }

    public <T> String toJson(Class<T> type, T obj) {
        return toJsonElement(type, obj).toString();
    }
    
    public <T> JsonElement toJsonElement(Class<T> type, T obj) {
        // An empty array of generic parameters means the type is treated as non-generic.
        return (JsonElement) converterService.toRepresentation(createContext(), new EntityType(type, new Class[0]), JsonElement.class, obj);
    }

    public <T> T fromJsonElement(Class<T> cls, JsonElement json) {
        // Requests for QuavilorObject are converted as OObject.
        if(cls.equals(QuavilorObject.class)) {
            cls = (Class<T>)OObject.class;
        }
        return (T) converterService.toObject(createContext(), JsonElement.class, new EntityType(cls), json);
    }
    
    public <T> T fromJson(Class<T> cls, String json) {
        // A null string returns null without ever reaching the parser or the converter service.
        if(json == null) {
            return null;
        }
        JsonElement el = parser.parse(json);
        return fromJsonElement(cls, el);
    }

    public <T> Stream<String> toJson(Stream<T> objs, Class<T> cls) {
        // Mapping is lazy, so each object is converted only when the returned stream is consumed.
        return objs.map(o -> toJson(cls, o));
    }
}
