/*
 * Fixes status 400; the cause form keeps the underlying exception, such as a failed date parse.
 */
package info.quavilor.rest.error;

/**
 * HTTP 400 Bad Request.
 */
public class BadRequest extends RestException {

    public BadRequest(String message) {
        super(400, message);
    }

    public BadRequest(String message, Throwable cause) {
        super(400, message, cause);
    }
}
