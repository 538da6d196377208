package info.quavilor.rest.error;

/**
 * HTTP 403 Forbidden.
 */
public class Forbidden extends RestException {

    public Forbidden() {
        this("Forbidden");
    }

    public Forbidden(String message) {
        super(403, message);
    }

    public Forbidden(String message, Throwable cause) {
        super(403, message, cause);
    }
}
