package info.quavilor.pluggable.types.data;

import java.time.LocalDateTime;

/**
 * A versioned reference that also knows when the entity was last changed (UTC)
 */
public interface ModifiedAtRef extends VersionedRef {

    LocalDateTime getLastModified();
}
