/*
 * Immutable result of a validation lock attempt: whether the lock was taken, which transaction ids
 * conflict on read objects and on write objects, and a Version. The lists are kept as passed, not
 * copied.
 */
package info.quavilor.server.transactions;

import info.quavilor.common.typesystem.Version;

import java.util.Collections;
import java.util.List;

public class ValidationLock {
    private final boolean locked;

    //Which txns are blocking this lock on read objects
    private final List<String> conflictingReadLocks;
    //Which txns are blocking this lock on write objects
    private final List<String> conflictingWriteLocks;

    private final Version version;

    public ValidationLock(boolean locked, List<String> conflictingReadLocks, List<String> conflictingWriteLocks, Version version) {
        this.locked = locked;
        this.conflictingReadLocks = conflictingReadLocks;
        this.conflictingWriteLocks = conflictingWriteLocks;
        this.version = version;
    }

    /**
     * Used for results with no conflicts; both lists are then immutable empty lists.
     */
    public ValidationLock(boolean locked, Version version) {
        this.locked = locked;
        this.version = version;
        conflictingReadLocks = Collections.emptyList();
        conflictingWriteLocks = Collections.emptyList();
    }

    public boolean isLocked() {
        return locked;
    }

    public List<String> getConflictingReadLocks() {
        return conflictingReadLocks;
    }

    public List<String> getConflictingWriteLocks() {
        return conflictingWriteLocks;
    }

    public Version getVersion() {
        return version;
    }
}
