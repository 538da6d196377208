package info.quavilor.rest.conversion;

import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;

/**
 * Receives the parts of a Document, or the entries of a Hash.
 */
public interface DocumentVisitor {

    /**
     * The object's metadata; any of them may be null when the document lacks it.
     */
    void visitMetadata(ObjectRef ref, Version version, ObjectAcl acl);

    void visitEntry(String name, Type value);
}
