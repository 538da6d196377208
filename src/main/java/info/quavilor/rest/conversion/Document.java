package info.quavilor.rest.conversion;

/**
 * An object with metadata and named entries, e.g. a stored or a JSON object.
 */
public interface Document {

    /**
     * Passes every entry to visitEntry and the metadata to visitMetadata.
     */
    void accept(DocumentVisitor visitor);
}
