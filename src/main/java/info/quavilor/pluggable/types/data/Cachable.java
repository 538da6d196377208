package info.quavilor.pluggable.types.data;

import java.time.LocalDateTime;

/**
 * An entity whose cache lifetime is estimated from its age (UTC times)
 */
public interface Cachable {

    LocalDateTime getCreatedAt();

    LocalDateTime getLastModified();
}
