package info.quavilor.common.error;

import info.quavilor.rest.error.BadRequest;

/**
 * A partial update does not fit the object it is applied to.
 */
public class InvalidPartialUpdate extends BadRequest {

    public InvalidPartialUpdate(String message, Throwable cause) {
        super(message, cause);
    }
}
