/*
 * Fixes status 403; only a message form exists, with no cause.
 */
package info.quavilor.rest.error;

/**
 * HTTP 403 Forbidden.
 */
public class Forbidden extends RestException {

    public Forbidden(String message) {
        super(403, message);
    }
}
