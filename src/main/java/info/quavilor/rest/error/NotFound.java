/*
 * Fixes status 404; it is built from a message only, without a cause.
 */
package info.quavilor.rest.error;

/**
 * HTTP 404 Not Found.
 */
public class NotFound extends RestException {

    public NotFound(String message) {
        super(404, message);
    }
}
