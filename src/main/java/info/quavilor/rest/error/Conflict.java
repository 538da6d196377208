/*
 * Fixes status 409, with or without a cause; the message passes to RestException unchanged.
 */
package info.quavilor.rest.error;

/**
 * HTTP 409 Conflict.
 */
public class Conflict extends RestException {

    public Conflict(String message) {
        super(409, message);
    }

    public Conflict(String message, Throwable cause) {
        super(409, message, cause);
    }
}
