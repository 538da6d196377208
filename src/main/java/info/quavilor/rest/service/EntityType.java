package info.quavilor.rest.service;

/**
 * The type of a request or response entity: a raw class and its type arguments, e.g.
 * {@code List<OObject>}.
 */
public class EntityType<T> {

    private final Class<?> rawType;
    private final Class<?>[] actualTypeArguments;

    public EntityType(Class<T> rawType) {
        this.rawType = rawType;
        this.actualTypeArguments = new Class<?>[0];
    }

    public EntityType(Class<?> rawType, Class<?>... actualTypeArguments) {
        this.rawType = rawType;
        this.actualTypeArguments = actualTypeArguments.clone();
    }

    public static <T> EntityType<T> of(Class<T> rawType, Class<?>... actualTypeArguments) {
        return new EntityType<>(rawType, actualTypeArguments);
    }

    public Class<?> getRawType() {
        return rawType;
    }

    /**
     * The type arguments; empty for a type without any.
     */
    public Class<?>[] getActualTypeArguments() {
        return actualTypeArguments.clone();
    }

    @Override
    public String toString() {
        if (actualTypeArguments.length == 0) {
            return rawType.getSimpleName();
        }
        StringBuilder builder = new StringBuilder(rawType.getSimpleName()).append('<');
        for (int i = 0; i < actualTypeArguments.length; i++) {
            builder.append(i > 0 ? "," : "").append(actualTypeArguments[i].getSimpleName());
        }
        return builder.append('>').toString();
    }
}
