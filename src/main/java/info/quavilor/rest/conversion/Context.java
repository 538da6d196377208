package info.quavilor.rest.conversion;

/**
 * Named arguments that steer a conversion, e.g. "hidden_fields", "remove_readonly", "basePath" or
 * the route argument "bucket".
 */
public interface Context {

    void setArgument(String name, Object value);

    /**
     * The argument's value, or defaultValue if it is not set.
     */
    <T> T getArgument(String name, T defaultValue);
}
