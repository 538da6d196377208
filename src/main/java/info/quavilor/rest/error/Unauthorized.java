/*
 * Fixes status 401; it is built from a message only, without a cause.
 */
package info.quavilor.rest.error;

/**
 * HTTP 401 Unauthorized.
 */
public class Unauthorized extends RestException {

    public Unauthorized(String message) {
        super(401, message);
    }
}
