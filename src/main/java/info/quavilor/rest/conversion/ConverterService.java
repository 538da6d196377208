package info.quavilor.rest.conversion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.conversion.format.JsonFormat;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.InternalServerError;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.util.ClassUtil;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Module;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts entities between Java objects and their representations. The converter classes are
 * found in the converter packages of every source folder; each converts one Java type to one
 * format: JsonElement for application/json, String[] for text/uri-list and String for plain text
 * (and route arguments). A value is converted by the converter of its declared type, else by the
 * built-in value conversions (JSON trees, strings, numbers, booleans, classes with toJson() and a
 * static fromJson(..), types with a string form), else by the converter of its closest supertype.
 * Reading input that does not fit its type gives BadRequest.
 */
public class ConverterService {

    private static final Logger LOG = LoggerFactory.getLogger(ConverterService.class);

    public static final MediaType JSON = MediaType.application("json");

    private static final String[] CONVERTER_PACKAGES = {
            "info.quavilor.rest.conversion.json",
            "info.quavilor.rest.conversion.string",
            "info.quavilor.rest.conversion.urilist"};

    /**
     * The packages whose classes the REST spec files name as entity types.
     */
    private static final String[] ENTITY_PACKAGES = {
            "info.quavilor.common.typesystem", "info.quavilor.predefined", "info.quavilor.config",
            "info.quavilor.pluggable.types", "info.quavilor.pluggable.types.data", "info.quavilor.files",
            "info.quavilor.rest.util", "info.quavilor.rest.service", "info.quavilor.rest.error",
            "info.quavilor.rest.conversion", "quavilor.bloomfilter", "quavilor.bloomfilter.cachesketch"};

    private final List<Converter<?, ?>> converters = new ArrayList<>();
    /**
     * format -> Java type -> registered converter
     */
    private final Map<Class<?>, Map<Class<?>, Converter<?, ?>>> registry = new HashMap<>();
    /**
     * format -> Java type -> the converter that find chose
     */
    private final Map<Class<?>, Map<Class<?>, Optional<Converter<?, ?>>>> found = new ConcurrentHashMap<>();
    private volatile boolean debugEnabled;

    @Inject
    public ConverterService(Module module) {
        for (String pkg : CONVERTER_PACKAGES) {
            for (Class<?> cls : ClassUtil.getPackageClasses(pkg)) {
                if (Converter.class.isAssignableFrom(cls) && Modifier.isPublic(cls.getModifiers())
                        && !Modifier.isAbstract(cls.getModifiers()) && !cls.isMemberClass()) {
                    register((Converter<?, ?>) module.inject(cls));
                }
            }
        }
    }

    private void register(Converter<?, ?> converter) {
        Class<?>[] arguments = ClassUtil.getGenericArguments(Converter.class, converter.getClass());
        converter.init(this, arguments[0], arguments[1]);
        converters.add(converter);
        registry.computeIfAbsent(arguments[1], format -> new HashMap<>()).put(arguments[0], converter);
        LOG.debug("Registered {} for {} as {}", converter.getClass().getSimpleName(), arguments[0].getSimpleName(), arguments[1].getSimpleName());
    }

    /**
     * Whether error representations include debug details such as stack traces.
     */
    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * The entity types the REST spec files may name, by simple class name.
     */
    public Map<String, Class<?>> createServiceDocumentTypes() {
        Map<String, Class<?>> types = new HashMap<>();
        for (Class<?> cls : List.of(Object.class, Void.class, String.class, Boolean.class, Integer.class, Long.class,
                Double.class, Collection.class, List.class, Set.class, Map.class, Stream.class, LocalDateTime.class,
                JsonElement.class, JsonObject.class, JsonArray.class)) {
            types.put(cls.getSimpleName(), cls);
        }
        for (Converter<?, ?> converter : converters) {
            types.putIfAbsent(converter.getType().getSimpleName(), converter.getType());
        }
        for (String pkg : ENTITY_PACKAGES) {
            try {
                for (Class<?> cls : ClassUtil.getPackageClasses(pkg)) {
                    if (Modifier.isPublic(cls.getModifiers())) {
                        types.putIfAbsent(cls.getSimpleName(), cls);
                    }
                }
            } catch (RuntimeException e) {
                LOG.warn("The types of package {} are not available: {}", pkg, e.getMessage());
            }
        }
        return types;
    }

    /**
     * The media types an entity of the type can be sent in, most preferred first: those of the
     * converters with @Accept for the type or its supertypes, and JSON wherever a JSON conversion
     * exists.
     */
    public Collection<MediaType> getAcceptableMediaTypes(EntityType<?> type) {
        List<Class<?>> types = new ArrayList<>();
        types.add(type.getRawType());
        types.addAll(supertypes(type.getRawType()));

        Map<MediaType, Double> offered = new LinkedHashMap<>();
        for (Class<?> cls : types) {
            for (Converter<?, ?> converter : converters) {
                Accept accept = converter.getClass().getAnnotation(Accept.class);
                if (accept != null && converter.getType() == cls) {
                    offered.putIfAbsent(MediaType.parse(accept.value()), accept.q());
                }
            }
        }
        if (find(type.getRawType(), JsonElement.class) != null) {
            offered.putIfAbsent(JSON, 1.0);
        }

        return offered.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Reads the context's entity, in its media type (or the type's preferred one), as the type.
     */
    @SuppressWarnings("unchecked")
    public <T> T toObject(ReadableContext context, EntityType<T> type) throws RestException, IOException {
        Class<?> format = context.getMediaType() == null ? preferredFormat(type) : formatOf(context.getMediaType());
        if (format == null) {
            throw new BadRequest("Unsupported content type " + context.getMediaType());
        }
        return (T) fromFormat(context, format, type, read(context.getReader(), format));
    }

    /**
     * Writes the entity to the context, in its media type (or the type's preferred one).
     */
    public void toRepresentation(WritableContext context, EntityType<?> type, Object entity) throws RestException, IOException {
        Class<?> format = context.getMediaType() == null ? preferredFormat(type) : formatOf(context.getMediaType());
        if (format == null) {
            throw new InternalServerError("Unsupported content type " + context.getMediaType());
        }
        write(context.getWriter(), format, toFormat(context, type, format, entity));
    }

    /**
     * Reads a value in the media type, e.g. a JSON header. Failures are thrown as a
     * CompletionException holding the RestException.
     */
    public <T> T toObject(MediaType mediaType, Class<T> type, String value) {
        return unchecked(() -> {
            Class<?> format = formatOf(mediaType);
            if (format == null) {
                throw new BadRequest("Unsupported content type " + mediaType);
            }
            return type.cast(fromFormat(new SimpleContext(), format, new EntityType<>(type), read(new StringReader(value), format)));
        });
    }

    /**
     * Writes a value in the media type, e.g. as a JSON header. Failures are thrown as a
     * CompletionException holding the RestException.
     */
    public <T> String toString(T value, Class<T> type, MediaType mediaType) {
        return unchecked(() -> {
            Class<?> format = formatOf(mediaType);
            if (format == null) {
                throw new InternalServerError("Unsupported content type " + mediaType);
            }
            StringWriter writer = new StringWriter();
            write(writer, format, toFormat(new SimpleContext(), new EntityType<>(type), format, value));
            return writer.toString();
        });
    }

    /**
     * Converts a value of the type into the format, e.g. JsonElement. Failures are thrown as a
     * CompletionException holding the RestException.
     */
    public <T, F> F toRepresentation(Class<T> type, Class<F> format, T value) {
        return toRepresentation(new EntityType<>(type), format, value);
    }

    public <T, F> F toRepresentation(EntityType<T> type, Class<F> format, T value) {
        return format.cast(toRepresentation(new SimpleContext(), type, format, value));
    }

    public Object toRepresentation(Context context, EntityType<?> type, Class<?> format, Object value) {
        return unchecked(() -> toFormat(context, type, format, value));
    }

    /**
     * Converts a value in the format, e.g. a JsonElement, into the type. Failures are thrown as a
     * CompletionException holding the RestException.
     */
    @SuppressWarnings("unchecked")
    public <T, F> T toObject(Class<F> format, EntityType<T> type, F value) {
        return (T) toObject(new SimpleContext(), format, type, value);
    }

    public Object toObject(Context context, Class<?> format, EntityType<?> type, Object value) {
        return unchecked(() -> fromFormat(context, format, type, value));
    }

    /**
     * Converts a string, e.g. a route or query argument, into the type.
     */
    @SuppressWarnings("unchecked")
    public <T> T toObject(Context context, Class<T> type, String value) throws RestException {
        return (T) fromFormat(context, String.class, new EntityType<>(type), value);
    }

    Object toFormat(Context context, EntityType<?> type, Class<?> format, Object value) throws RestException {
        if (value == null) {
            return format == JsonElement.class ? JsonNull.INSTANCE : null;
        }
        Class<?> raw = type.getRawType();
        Converter<Object, Object> converter = raw == Object.class ? null : find(raw, format);
        if (converter == null && raw != value.getClass()) {
            raw = value.getClass();
            converter = find(raw, format);
        }
        if (converter == null) {
            throw new InternalServerError("No conversion of " + raw.getName() + " to " + format.getSimpleName());
        }
        return converter.toFormat(context == null ? new SimpleContext() : context, value, typeArguments(type, raw, converter));
    }

    Object fromFormat(Context context, Class<?> format, EntityType<?> type, Object value) throws RestException {
        if (value == null || value instanceof JsonNull) {
            return null;
        }
        Class<?> raw = type.getRawType();
        Converter<Object, Object> converter = find(raw, format);
        if (converter == null) {
            throw new BadRequest("A " + raw.getSimpleName() + " can't be read from " + format.getSimpleName());
        }

        Object result;
        try {
            result = converter.toObject(context == null ? new SimpleContext() : context, value, typeArguments(type, raw, converter));
        } catch (RuntimeException e) {
            // the input does not fit the type, e.g. a wrong JSON type or an invalid number
            throw new BadRequest("Invalid " + raw.getSimpleName() + ": " + e.getMessage(), e);
        }
        if (result != null && !raw.isPrimitive() && !raw.isInstance(result)) {
            throw new BadRequest("Invalid " + raw.getSimpleName() + ": " + result.getClass().getSimpleName() + " given");
        }
        return result;
    }

    /**
     * The declared type arguments; for a type declared without them, those with which its class
     * specializes the converter's type, e.g. String for a class that extends ArrayList<String>.
     */
    private static Class<?>[] typeArguments(EntityType<?> type, Class<?> raw, Converter<?, ?> converter) {
        Class<?>[] arguments = type.getActualTypeArguments();
        if (arguments.length == 0 && converter.getType().getTypeParameters().length > 0
                && converter.getType() != raw && converter.getType().isAssignableFrom(raw)) {
            arguments = ClassUtil.getGenericArguments(converter.getType(), raw);
        }
        return arguments;
    }

    /**
     * The converter for the type, or null. Look-up order: the converter registered for the type,
     * the built-in value conversions, the converters of the supertypes (superclasses first, then
     * interfaces, nearest first), and for JSON last the type's string form as a JSON string.
     */
    @SuppressWarnings("unchecked")
    private Converter<Object, Object> find(Class<?> type, Class<?> format) {
        return (Converter<Object, Object>) found.computeIfAbsent(format, f -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> Optional.ofNullable(lookUp(type, format)))
                .orElse(null);
    }

    private Converter<?, ?> lookUp(Class<?> type, Class<?> format) {
        Map<Class<?>, Converter<?, ?>> registered = registry.getOrDefault(format, Collections.emptyMap());
        Converter<?, ?> converter = registered.get(type);
        if (converter == null) {
            if (format == JsonElement.class) {
                converter = JsonValueConverter.create(type, false);
            } else if (format == String.class) {
                converter = StringValueConverter.create(type);
            }
        }
        for (Class<?> supertype : supertypes(type)) {
            if (converter != null) {
                break;
            }
            converter = registered.get(supertype);
        }
        if (converter == null && format == JsonElement.class && find(type, String.class) != null) {
            converter = JsonValueConverter.create(type, true);
        }
        if (converter != null && converter.getType() == null) {
            converter.init(this, type, format);
        }
        return converter;
    }

    /**
     * Superclasses nearest first, then all interfaces breadth first.
     */
    private static List<Class<?>> supertypes(Class<?> type) {
        List<Class<?>> supertypes = new ArrayList<>();
        Deque<Class<?>> interfaces = new ArrayDeque<>(List.of(type.getInterfaces()));
        for (Class<?> cls = type.getSuperclass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            supertypes.add(cls);
            interfaces.addAll(List.of(cls.getInterfaces()));
        }
        while (!interfaces.isEmpty()) {
            Class<?> cls = interfaces.poll();
            if (!supertypes.contains(cls)) {
                supertypes.add(cls);
                interfaces.addAll(List.of(cls.getInterfaces()));
            }
        }
        return supertypes;
    }

    private Class<?> preferredFormat(EntityType<?> type) {
        return getAcceptableMediaTypes(type).stream().map(ConverterService::formatOf)
                .filter(format -> format != null).findFirst().orElse(JsonElement.class);
    }

    /**
     * JsonElement for JSON, String[] for text/uri-list, String for other text and JavaScript;
     * null for any other media type.
     */
    private static Class<?> formatOf(MediaType mediaType) {
        if (mediaType == null) {
            return null;
        }
        String type = mediaType.getType();
        String subtype = mediaType.getSubtype();
        if (subtype.equals("json") || subtype.endsWith("+json")) {
            return JsonElement.class;
        } else if (type.equals("text") && subtype.equals("uri-list")) {
            return String[].class;
        } else if (type.equals("text") || subtype.equals("javascript")) {
            return String.class;
        }
        return null;
    }

    private static Object read(Reader reader, Class<?> format) throws IOException, BadRequest {
        if (format == JsonElement.class) {
            try {
                return JsonFormat.read(reader);
            } catch (JsonParseException e) {
                throw new BadRequest("Malformed JSON: " + e.getMessage(), e);
            }
        }

        StringWriter text = new StringWriter();
        reader.transferTo(text);
        if (format == String.class) {
            return text.toString();
        }
        // text/uri-list: one URI a line, lines starting with # are comments
        return text.toString().lines().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .toArray(String[]::new);
    }

    private static void write(Writer writer, Class<?> format, Object value) throws IOException {
        if (format == JsonElement.class) {
            JsonFormat.write((JsonElement) value, writer);
        } else if (format == String.class) {
            if (value != null) {
                writer.write((String) value);
            }
        } else if (value != null) {
            for (String line : (String[]) value) {
                writer.write(line);
                writer.write("\r\n");
            }
        }
    }

    private interface Conversion<R> {
        R run() throws RestException, IOException;
    }

    private static <R> R unchecked(Conversion<R> conversion) {
        try {
            return conversion.run();
        } catch (RestException e) {
            throw new CompletionException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Invokes a factory or method, rethrowing what it throws.
     */
    private static Object invoke(Executable executable, Object target, Object... arguments) throws RestException {
        try {
            if (executable instanceof Method) {
                return ((Method) executable).invoke(target, arguments);
            }
            return ((Constructor<?>) executable).newInstance(arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RestException) {
                throw (RestException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalArgumentException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Types with a string form: strings themselves, and classes with a static parse or valueOf
     * method or a constructor that takes the string. References are written as their paths, enums
     * as their names, everything else with toString.
     */
    private static final class StringValueConverter extends Converter<Object, String> {

        private final Executable factory;

        private StringValueConverter(Executable factory) {
            this.factory = factory;
        }

        static StringValueConverter create(Class<?> type) {
            if (type == String.class || type == Object.class) {
                return new StringValueConverter(null);
            }
            for (String name : new String[] {"parse", "valueOf"}) {
                for (Class<?> parameter : new Class<?>[] {String.class, CharSequence.class}) {
                    try {
                        Method method = type.getMethod(name, parameter);
                        if (Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType())) {
                            return new StringValueConverter(method);
                        }
                    } catch (NoSuchMethodException e) {
                        // try the next one
                    }
                }
            }
            if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                try {
                    return new StringValueConverter(type.getConstructor(String.class));
                } catch (NoSuchMethodException e) {
                    // no string form
                }
            }
            return null;
        }

        @Override
        public String toFormat(Context context, Object source, Class<?>[] genericParams) {
            if (source instanceof Ref) {
                return ((Ref) source).getAsPath();
            }
            return source instanceof Enum ? ((Enum<?>) source).name() : source.toString();
        }

        @Override
        public Object toObject(Context context, String source, Class<?>[] genericParams) throws RestException {
            return factory == null ? source : invoke(factory, null, source);
        }
    }

    /**
     * JSON trees as they are; strings, booleans and numbers as JSON primitives; classes with a
     * toJson() method and a static fromJson(..) factory through these; and, as the last resort,
     * the string form of a type as a JSON string.
     */
    private static final class JsonValueConverter extends Converter<Object, JsonElement> {

        private final boolean primitive;
        private final boolean string;
        private final Method toJson;
        private final Method fromJson;

        private JsonValueConverter(boolean primitive, boolean string, Method toJson, Method fromJson) {
            this.primitive = primitive;
            this.string = string;
            this.toJson = toJson;
            this.fromJson = fromJson;
        }

        static JsonValueConverter create(Class<?> type, boolean string) {
            if (string) {
                return new JsonValueConverter(false, true, null, null);
            }
            if (JsonElement.class.isAssignableFrom(type) || type == Object.class) {
                return new JsonValueConverter(false, false, null, null);
            }
            if (type == String.class || type == Boolean.class || type == Character.class || Number.class.isAssignableFrom(type)) {
                return new JsonValueConverter(true, false, null, null);
            }

            Method toJson = null;
            Method fromJson = null;
            for (Method method : type.getMethods()) {
                boolean isStatic = Modifier.isStatic(method.getModifiers());
                if (method.getName().equals("toJson") && !isStatic && method.getParameterCount() == 0
                        && JsonElement.class.isAssignableFrom(method.getReturnType())) {
                    toJson = method;
                } else if (method.getName().equals("fromJson") && isStatic && method.getParameterCount() == 1
                        && JsonElement.class.isAssignableFrom(method.getParameterTypes()[0])
                        && type.isAssignableFrom(method.getReturnType())
                        && (fromJson == null || method.getParameterTypes()[0] == JsonElement.class)) {
                    fromJson = method;
                }
            }
            return toJson == null && fromJson == null ? null : new JsonValueConverter(false, false, toJson, fromJson);
        }

        @Override
        public JsonElement toFormat(Context context, Object source, Class<?>[] genericParams) throws RestException {
            if (string) {
                return new JsonPrimitive((String) getConverterService().toFormat(context, new EntityType<>(getType()), String.class, source));
            } else if (primitive) {
                if (source instanceof Boolean) {
                    return new JsonPrimitive((Boolean) source);
                }
                return source instanceof Number ? new JsonPrimitive((Number) source) : new JsonPrimitive(source.toString());
            } else if (toJson != null) {
                return (JsonElement) invoke(toJson, source);
            } else if (fromJson != null) {
                throw new UnsupportedOperationException("A " + getType().getSimpleName() + " can't be written as JSON");
            }
            return (JsonElement) source;
        }

        @Override
        public Object toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
            if (string) {
                if (!source.isJsonPrimitive()) {
                    throw new IllegalArgumentException("A string is expected");
                }
                return getConverterService().fromFormat(context, String.class, new EntityType<>(getType()), source.getAsString());
            } else if (primitive) {
                if (getType() == String.class && (source.isJsonObject() || source.isJsonArray())) {
                    // a JSON document read as text, e.g. a query document in a request body
                    return source.toString();
                }
                JsonPrimitive value = source.getAsJsonPrimitive();
                if (getType() == Boolean.class) {
                    if (!value.isBoolean()) {
                        throw new IllegalArgumentException("A boolean is expected");
                    }
                    return value.getAsBoolean();
                } else if (getType() == String.class) {
                    return value.getAsString();
                } else if (getType() == Character.class) {
                    return value.getAsString().charAt(0);
                } else if (!value.isNumber()) {
                    throw new IllegalArgumentException("A number is expected");
                } else if (getType() == Integer.class) {
                    return value.getAsInt();
                } else if (getType() == Long.class) {
                    return value.getAsLong();
                } else if (getType() == Double.class) {
                    return value.getAsDouble();
                } else if (getType() == Float.class) {
                    return value.getAsFloat();
                } else if (getType() == Short.class) {
                    return value.getAsShort();
                } else if (getType() == Byte.class) {
                    return value.getAsByte();
                } else if (getType() == BigInteger.class) {
                    return value.getAsBigInteger();
                }
                return value.getAsBigDecimal();
            } else if (fromJson != null) {
                if (!fromJson.getParameterTypes()[0].isInstance(source)) {
                    throw new IllegalArgumentException("A JSON " + fromJson.getParameterTypes()[0].getSimpleName().substring(4).toLowerCase() + " is expected");
                }
                return invoke(fromJson, null, source);
            } else if (toJson != null) {
                throw new UnsupportedOperationException("A " + getType().getSimpleName() + " can't be read from JSON");
            }
            return source;
        }
    }
}
