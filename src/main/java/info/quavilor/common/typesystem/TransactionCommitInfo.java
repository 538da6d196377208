/*
 * Carries the four parts of a transaction commit: refs read, whole objects written, partial
 * updates and refs deleted. The constructor replaces each null list with an immutable empty list,
 * so the getters never return null. Non-null lists are kept by reference, so later changes by the
 * caller show through.
 */
package info.quavilor.common.typesystem;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.TransactionCommitInfoSample;
import info.quavilor.pluggable.types.data.OObject;

import java.util.Collections;
import java.util.List;

@Sample(TransactionCommitInfoSample.class)
public class TransactionCommitInfo {

    private final List<ObjectRef> readSet;
    private final List<OObject> writeSet;
    private final List<ObjectRef> deleteSet;
    private final List<PartialUpdate> partialUpdates;

    /**
     * Parameter order differs from the field order: partial updates come third and the delete set
     * last.
     */
    public TransactionCommitInfo(List<ObjectRef> readSet, List<OObject> writeSet, List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet) {
        if (partialUpdates != null) {
            this.partialUpdates = partialUpdates;
        } else {
            // Collections.emptyList() rejects add calls, so callers must not mutate a list
            // returned for a null input.
            this.partialUpdates = Collections.emptyList();
        }

        if (readSet != null) {
            this.readSet = readSet;
        } else {
            this.readSet = Collections.emptyList();
        }

        if (writeSet != null) {
            this.writeSet = writeSet;
        } else {
            this.writeSet = Collections.emptyList();
        }

        if (deleteSet != null) {
            this.deleteSet = deleteSet;
        } else {
            this.deleteSet = Collections.emptyList();
        }
    }

    public List<ObjectRef> getReadSet() {
        return readSet;
    }

    public List<OObject> getWriteSet() {
        return writeSet;
    }

    public List<ObjectRef> getDeleteSet() {
        return deleteSet;
    }

    public List<PartialUpdate> getPartialUpdates() {
        return partialUpdates;
    }

}
