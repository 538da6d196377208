package info.quavilor.rest.conversion;

/**
 * Named values, e.g. a map or an embedded object.
 */
@FunctionalInterface
public interface Hash {

    /**
     * Calls visitEntry once per entry.
     */
    void accept(DocumentVisitor visitor);
}
