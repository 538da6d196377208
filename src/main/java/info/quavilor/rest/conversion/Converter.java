package info.quavilor.rest.conversion;

import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;

/**
 * Converts between a Java type T and a format F, e.g. JsonElement for application/json or String
 * for plain text. The ConverterService finds and instantiates the converters and connects each
 * to itself, so that nested values can be converted with the helper methods.
 *
 * @param <T> the Java type
 * @param <F> the format type
 */
public abstract class Converter<T, F> {

    private ConverterService service;
    private Class<?> type;
    private Class<?> format;

    void init(ConverterService service, Class<?> type, Class<?> format) {
        this.service = service;
        this.type = type;
        this.format = format;
    }

    Class<?> getType() {
        return type;
    }

    /**
     * @param genericParams the type arguments of T, e.g. the element type of a list; may be empty
     */
    public abstract F toFormat(Context context, T source, Class<?>[] genericParams) throws RestException;

    /**
     * @param genericParams the type arguments of T, e.g. the element type of a list; may be empty
     */
    public abstract T toObject(Context context, F source, Class<?>[] genericParams) throws RestException;

    /**
     * Converts a nested value of the given type into this converter's format.
     */
    @SuppressWarnings("unchecked")
    protected F toFormat(Context context, Class<?> type, Object value) throws RestException {
        return (F) getConverterService().toFormat(context, new EntityType<>(type), format, value);
    }

    /**
     * Converts a nested value in this converter's format into the given type.
     */
    protected Object toObject(Context context, Class<?> type, F value) throws RestException {
        return getConverterService().fromFormat(context, format, new EntityType<>(type), value);
    }

    protected ConverterService getConverterService() {
        if (service == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not registered with a ConverterService");
        }
        return service;
    }
}
