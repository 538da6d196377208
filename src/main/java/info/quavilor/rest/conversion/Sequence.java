package info.quavilor.rest.conversion;

/**
 * An ordered run of values, e.g. a list or a set.
 */
@FunctionalInterface
public interface Sequence {

    /**
     * Hands each element in turn to the visitor.
     */
    void accept(TypeVisitor visitor);
}
