/*
 * Fixes status 500; RestException.of wraps any unrecognised throwable in one and keeps it as the
 * cause.
 */
package info.quavilor.rest.error;

/**
 * HTTP 500 Internal Server Error.
 */
public class InternalServerError extends RestException {

    public InternalServerError(String message) {
        super(500, message);
    }

    public InternalServerError(String message, Throwable cause) {
        super(500, message, cause);
    }
}
