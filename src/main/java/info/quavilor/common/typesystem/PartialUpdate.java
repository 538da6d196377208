/*
 * Pairs the ref of one object with the update operations meant for that object, as one entry of a
 * transaction's partial updates.
 */
package info.quavilor.common.typesystem;

/**
 * The update operations of a transaction on one object.
 */
public class PartialUpdate {

    private final ObjectRef ref;
    private final Update updateOperations;

    public PartialUpdate(ObjectRef ref, Update updateOperations) {
        this.ref = ref;
        this.updateOperations = updateOperations;
    }

    public ObjectRef getRef() {
        return ref;
    }

    public Update getUpdateOperations() {
        return updateOperations;
    }
}
