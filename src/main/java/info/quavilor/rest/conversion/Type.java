package info.quavilor.rest.conversion;

/**
 * A single value, handed to a TypeVisitor by its kind.
 */
public interface Type {

    /**
     * Calls the visitor method matching the value. A null visitor skips the value.
     */
    void accept(TypeVisitor visitor);
}
