/*
 * Fixes status 503, with or without a cause; the message passes to RestException unchanged.
 */
package info.quavilor.rest.error;

/**
 * HTTP 503 Service Unavailable.
 */
public class ServiceUnavailable extends RestException {

    public ServiceUnavailable(String message) {
        super(503, message);
    }

    public ServiceUnavailable(String message, Throwable cause) {
        super(503, message, cause);
    }
}
