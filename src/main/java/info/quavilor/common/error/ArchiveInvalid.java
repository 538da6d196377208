package info.quavilor.common.error;

import info.quavilor.rest.error.BadRequest;

/**
 * An archive could not be read or written in the requested format.
 */
public class ArchiveInvalid extends BadRequest {

    public ArchiveInvalid(String message, Throwable cause) {
        super(message, cause);
    }
}
